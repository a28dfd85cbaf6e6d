/*
 * Persists assistant state in shared preferences: a logger flag, the last log file path, the last
 * vehicle and device search text, and a per-vehicle sensor counter kept as one JSON string. Every
 * accessor goes through getPrefs or edit from the base repository with safe calls, so if those
 * return null the getters yield their defaults and the setters write nothing.
 */
package co.ixdarix.assistant.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import co.ixdarix.core.data.repository.SharedPrefsRepository
import co.ixdarix.core.utils.gson

object AssistantSharedPresImpl : SharedPrefsRepository() {

    private const val PREFS_VEHICLE_QUERY = "PREFS_VEHICLE_QUERY"
    private const val PREFS_DEVICE_QUERY = "PREFS_DEVICE_QUERY"
    private const val PREFS_LOGGER_RUNNING = "logger_is_running"
    private const val PREFS_LOGGER_LAST_FILE = "last_logger_file"

    fun isLoggerRunning(context: Context): Boolean {
        return getPrefs(context)?.getBoolean(PREFS_LOGGER_RUNNING, false) ?: false
    }

    fun setLoggerRunning(context: Context, value: Boolean) {
        edit(context)?.putBoolean(PREFS_LOGGER_RUNNING, value)?.apply()
    }

    /**
     * Returns null rather than an empty string when no log file has been recorded, unlike the
     * query getters below.
     */
    fun getLastCanLog(context: Context): String? {
        return getPrefs(context)?.getString(PREFS_LOGGER_LAST_FILE, null)
    }

    fun setLastCanLog(context: Context, filepath: String) {
        edit(context)?.putString(PREFS_LOGGER_LAST_FILE, filepath)?.apply()
    }

    /**
     * An unset key and missing preferences both give an empty string, and the device query getter
     * behaves the same way.
     */
    fun getLastVehicleQuery(context: Context) : String {
        return getPrefs(context)?.getString(PREFS_VEHICLE_QUERY, "") ?: ""
    }

    fun setLastVehicleQuery(context: Context, query: String) {
        edit(context)?.putString(PREFS_VEHICLE_QUERY, query)?.apply()
    }

    fun getLastDeviceQuery(context: Context) : String {
        return getPrefs(context)?.getString(PREFS_DEVICE_QUERY, "") ?: ""
    }

    fun setLastDeviceQuery(context: Context, query: String) {
        edit(context)?.putString(PREFS_DEVICE_QUERY, query)?.apply()
    }

    private const val PREFS_SENSOR_MAP = "PREFS_SENSOR_MAP"

    /**
     * Only reads the per-vehicle count and never stores it, so repeated calls give the same name
     * until saveNextSensorIndexForVehicle runs. Example: stored {5:2} gives "Level Sensor 3" for
     * vehicle 5; an unknown vehicle gives "Level Sensor 1".
     */
    fun getNextSensorNameForVehicle(context: Context, vehicleId: Int): String {
        val raw = getPrefs(context)
            ?.getString(PREFS_SENSOR_MAP, null)

        // Gson writes the Int keys as JSON member names, for example {"5":2}, and the TypeToken
        // lets them be read back as Int keys.
        val map: HashMap<Int, Int> =
            if (raw.isNullOrEmpty()) {
                hashMapOf()
            } else {
                val type =
                    object :
                        com.google.gson.reflect.TypeToken<HashMap<Int, Int>>() {}.type
                gson.fromJson(raw, type)
            }

        val nextIndex = (map[vehicleId] ?: 0) + 1
        Log.d("sensorprefstag", "RETRIEVED: $map")
        return "Level Sensor $nextIndex"

    }


    fun saveNextSensorIndexForVehicle(context: Context, vehicleId: Int) {
        val raw = getPrefs(context)
            ?.getString(PREFS_SENSOR_MAP, null)

        // Parses the same JSON as getNextSensorNameForVehicle, so both methods must keep the same
        // key and map type.
        val map: HashMap<Int, Int> =
            if (raw.isNullOrEmpty()) {
                hashMapOf()
            } else {
                val type =
                    object :
                        com.google.gson.reflect.TypeToken<HashMap<Int, Int>>() {}.type
                gson.fromJson(raw, type)
            }

        // Increments from the stored count: with {5:2}, vehicle 5 becomes 3, and an unseen vehicle
        // starts at 1, matching the name the getter offered.
        map[vehicleId] = (map[vehicleId] ?: 0) + 1

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getNextSensorNameForVehicle already sees the new count.
        edit(context)?.putString(PREFS_SENSOR_MAP, gson.toJson(map))?.apply()
        Log.d("sensorprefstag", "SAVED: $map")
    }



}
