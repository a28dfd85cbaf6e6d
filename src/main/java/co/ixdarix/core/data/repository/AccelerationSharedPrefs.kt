/*
 * Stores acceleration settings and per-device calibration lists in shared preferences through the
 * edit and getPrefs helpers of SharedPrefsRepository. Setters write with apply, and getters return
 * a fixed default both when the key is missing and when no prefs object is available. Each
 * calibration list is kept as a JSON string under a key made of a fixed prefix and the device MAC.
 * getAllDeviceAccelerations scans every stored key and reuses getDeviceAcceleration to decode each
 * matching entry.
 */
package co.ixdarix.core.data.repository

import android.content.Context
import android.util.Log
import co.ixdarix.core.utils.gson
import com.google.gson.reflect.TypeToken

object AccelerationSharedPrefs: SharedPrefsRepository() {
	private const val PREF_ACCELERATION_DIVISION = "PREF_ACCELERATION_DIVISION"
	private const val PREF_ACCELERATION_BITSIZE = "PREF_ACCELERATION_BITSIZE"
	private const val PREF_ACCELERATION_INVERSION_X = "PREF_ACCELERATION_INVERSION_X"
	private const val PREF_ACCELERATION_INVERSION_Y = "PREF_ACCELERATION_INVERSION_Y"
	private const val PREF_ACCELERATION_ANGLE_WARNING = "PREF_ACCELERATION_ANGLE_WARNING"
	private const val PREF_DEVICE_CALIBRATION = "PREF_DEVICE_CALIBRATION"

	/**
	 * Initial acceleration setting
	 */
	fun setAccelerationDiv(context: Context?, division: Int) {
		edit(context)?.putInt(PREF_ACCELERATION_DIVISION, division)?.apply()
	}
	fun getAccelerationDivision(context: Context?): Int {
		// The default of 1024 is returned both for a missing key and for a null prefs object, so
		// callers never see null.
		return getPrefs(context)?.getInt(PREF_ACCELERATION_DIVISION, 1024) ?: 1024
	}
	fun setAccelerationBitsize(context: Context?, bitsize: Int) {
		edit(context)?.putInt(PREF_ACCELERATION_BITSIZE, bitsize)?.apply()
	}
	fun getAccelerationBitsize(context: Context?): Int {
		return getPrefs(context)?.getInt(PREF_ACCELERATION_BITSIZE, 12) ?: 12
	}
	fun setAccelerationInversionY(context: Context?, negativeY: Boolean) {
		edit(context)?.putBoolean(PREF_ACCELERATION_INVERSION_Y, negativeY)?.apply()
	}
	fun getAccelerationInversionY(context: Context?): Boolean {
		return getPrefs(context)?.getBoolean(PREF_ACCELERATION_INVERSION_Y, false) ?: false
	}
	fun setAccelerationInversionX(context: Context?, negativeX: Boolean) {
		edit(context)?.putBoolean(PREF_ACCELERATION_INVERSION_X, negativeX)?.apply()
	}
	fun getAccelerationInversionX(context: Context?): Boolean {
		return getPrefs(context)?.getBoolean(PREF_ACCELERATION_INVERSION_X, false) ?: false
	}

	/**
	 * angle warning setting
	 */
	fun setAccelerationAngle(context: Context?, angle: Int) {
		edit(context)?.putInt(PREF_ACCELERATION_ANGLE_WARNING, angle)?.apply()
	}
	fun getAccelerationAngle(context: Context?): Int {
		return getPrefs(context)?.getInt(PREF_ACCELERATION_ANGLE_WARNING, 30) ?: 30
	}

	/**
	 * Device specific calibration methods
	 */
	fun saveDeviceAcceleration(context: Context, deviceMac: String, calibrationMatrix: List<Double>?) {
		// For a MAC of "X1" the key becomes "PREF_DEVICE_CALIBRATION-X1", so each device gets its
		// own entry.
		val preferenceKey = "${PREF_DEVICE_CALIBRATION}-${deviceMac}"

		// Gson turns a null matrix into the string "null", which getDeviceAcceleration reads back
		// as null.
		val preferenceValue = gson.toJson(calibrationMatrix)

		edit(context)?.putString(preferenceKey, preferenceValue)?.apply()
	}
	fun getDeviceAcceleration(context: Context, deviceMac: String): List<Double>? {
		val preferenceKey = "${PREF_DEVICE_CALIBRATION}-${deviceMac}"
		// A missing key gives null here, and Gson's fromJson returns null for null input.
		val preferenceValue = getPrefs(context)?.getString(preferenceKey, null)
		return try {
			val type = object: TypeToken<List<Double>>(){}.type
			gson.fromJson(preferenceValue, type)
		} catch (e: Exception) {
			null
		}
	}
	fun getAllDeviceAccelerations(context: Context): List<Pair<String, List<Double>>>{
		val result: MutableList<Pair<String, List<Double>>> = mutableListOf()
		try {
			getPrefs(context)?.all?.let { prefs ->
				prefs.forEach {
					if (it.key.contains(PREF_DEVICE_CALIBRATION)) {
						// Removing the prefix recovers the MAC, from which getDeviceAcceleration
						// rebuilds the same key.
						val mac = it.key.removePrefix("${PREF_DEVICE_CALIBRATION}-")
						val calibData = getDeviceAcceleration(context, mac)
						// A device saved with a null calibration is left out; the loop goes on.
						calibData?.let { result.add(Pair(mac, it)) }
					}
				}
			}
		} catch (e: Exception) {
			// Any exception stops the scan, and the pairs gathered before it are still returned.
			Log.e("allprefslog", "getAllDeviceAccelerations: ",e )
		}
		return result
	}
}
