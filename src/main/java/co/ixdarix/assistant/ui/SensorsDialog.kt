package co.ixdarix.assistant.ui

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import co.ixdarix.assistant.R
import co.ixdarix.assistant.model.SensorAddedEvent
import co.ixdarix.assistant.ui.bluetooth.AssistantPrefsRepoProvider
import co.ixdarix.assistant.ui.bluetooth.BluetoothApiProvider
import co.ixdarix.assistant.utils.AssistantSharedPresImpl
import co.ixdarix.assistant.utils.AssistantUtils.ARG_VEHICLE_ID
import co.ixdarix.assistant.utils.AssistantUtils.ARG_VEHICLE_KEYS
import co.ixdarix.assistant.utils.AssistantUtils.ARG_VEHICLE_SENSORS
import co.ixdarix.core.data.api.bluetooth.BluetoothApi
import co.ixdarix.core.data.api.server.IxdarixServices
import co.ixdarix.core.data.api.server.RetrofitClient
import co.ixdarix.core.data.entity.IxdarixSensor
import co.ixdarix.core.data.entity.KeyValue
import co.ixdarix.core.data.entity.S7DDEInterpreter
import co.ixdarix.core.data.entity.SensorPatchRequest
import co.ixdarix.core.utils.gson

import com.google.gson.reflect.TypeToken

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows a vehicle's Bluetooth sensors and adds one of the S7 sensors that the running scan sees
 * nearby. The vehicle's other sensors and its key values are sent along with the new sensor,
 * because the PATCH replaces both lists.
 */
class SensorsDialog : DialogFragment() {

    val TAG = "sensordialoglogtag"

    private var mView: View? = null
    private val mBluetoothApi: BluetoothApi by lazy { BluetoothApiProvider() }
    private val mAssistantPrefsRepo: AssistantSharedPresImpl by lazy { AssistantPrefsRepoProvider() }
    private val mIxdarixService: IxdarixServices by lazy {
        RetrofitClient.getClient(requireContext().applicationContext).create(IxdarixServices::class.java)
    }

    private var vehicleId = 0
    private var vehicleSensors: List<IxdarixSensor> = listOf()
    private var vehicleKeys: List<KeyValue> = listOf()

    /**
     * Nearby S7 sensors by MAC, in the order first seen. A new advertisement replaces the reading.
     */
    private val nearbySensors = LinkedHashMap<String, S7DDEInterpreter.S7Sensor>()
    private var nearbyAdapter: ArrayAdapter<String>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The caller puts both lists as JSON strings; a null list arrives as "null".
        vehicleSensors = arguments?.getString(ARG_VEHICLE_SENSORS)?.let {
            gson.fromJson<List<IxdarixSensor>>(it, object : TypeToken<List<IxdarixSensor>>() {}.type)
        } ?: listOf()
        vehicleKeys = arguments?.getString(ARG_VEHICLE_KEYS)?.let {
            gson.fromJson<List<KeyValue>>(it, object : TypeToken<List<KeyValue>>() {}.type)
        } ?: listOf()
        vehicleId = arguments?.getInt(ARG_VEHICLE_ID) ?: 0

        mView = requireActivity().layoutInflater.inflate(R.layout.dialog_sensors, null)

        // The vehicle's sensors, one a line
        mView?.findViewById<TextView>(R.id.vehicle_sensors_tv)?.text =
            if (vehicleSensors.isEmpty()) {
                getString(R.string.no_vehicle_sensors)
            } else {
                vehicleSensors.joinToString("\n") { "${it.name} (${it.serial})" }
            }

        // The nearby sensors; a tap adds that one
        nearbyAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, arrayListOf<String>())
        mView?.findViewById<ListView>(R.id.nearby_sensors_lv)?.apply {
            adapter = nearbyAdapter
            setOnItemClickListener { _, _, position, _ ->
                addSensor(nearbySensors.values.elementAt(position))
            }
        }

        // Readings come from the scan loop of the activity below. The observer goes with this
        // fragment, and a new observer is handed the last advertisement at once.
        mBluetoothApi.scannedDevicesLD.observe(this) {
            val s7Data = S7DDEInterpreter.S7Data.parseRaw(it.second) ?: return@observe
            val mac = it.first.address
            nearbySensors[mac] = S7DDEInterpreter.S7Sensor(mac, mac.replace(":", ""), s7Data)
            showNearbySensors()
        }

        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(R.string.set_sensor)
        builder.setView(mView)
        builder.setNegativeButton(R.string.close) { _, _ ->
            dialog?.dismiss()
        }
        return builder.create()
    }

    private fun showNearbySensors() {
        nearbyAdapter?.clear()
        nearbyAdapter?.addAll(nearbySensors.values.map { "${it.mac}\n${it.getReadableValues()}" })
        mView?.findViewById<TextView>(R.id.no_nearby_sensors_tv)?.visibility =
            if (nearbySensors.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Sends the vehicle's sensors with the new one, named by the vehicle's next sensor index. The
     * index is only saved once the server took the sensor.
     */
    private fun addSensor(s7Sensor: S7DDEInterpreter.S7Sensor) {
        val context = requireContext().applicationContext
        val newSensor = IxdarixSensor(
            mAssistantPrefsRepo.getNextSensorNameForVehicle(context, vehicleId),
            S7_SENSOR_TYPE,
            s7Sensor.id
        )
        Log.d(TAG, "addSensor: $vehicleId $newSensor")
        // Stops a second tap from sending the same name again while this request runs.
        mView?.findViewById<ListView>(R.id.nearby_sensors_lv)?.isEnabled = false
        mView?.findViewById<TextView>(R.id.sensors_error_tv)?.visibility = View.GONE

        mIxdarixService.addSensor(vehicleId, SensorPatchRequest(vehicleSensors + newSensor, vehicleKeys))
            .enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    if (response.isSuccessful) {
                        mAssistantPrefsRepo.saveNextSensorIndexForVehicle(context, vehicleId)
                        EventBus.getDefault().post(SensorAddedEvent())
                        dismissAllowingStateLoss()
                    } else {
                        // Strips JSON brackets and quotes so the server message reads as plain
                        // text.
                        showError(response.errorBody()?.string()
                            ?.replace("{", "")
                            ?.replace("\"", "")
                            ?.replace("}", "")
                            ?.replace("[", "")
                            ?.replace("]", "")
                            ?: context.getString(R.string.error_request_fail))
                    }
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    showError(t.message ?: context.getString(R.string.error_request_fail))
                }
            })
    }

    private fun showError(message: String) {
        Log.d(TAG, "addSensor failed: $message")
        mView?.findViewById<ListView>(R.id.nearby_sensors_lv)?.isEnabled = true
        mView?.findViewById<TextView>(R.id.sensors_error_tv)?.apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * The type sent for an S7 level sensor. Nothing in the app lists sensor types.
         */
        private const val S7_SENSOR_TYPE = 1

        /**
         * The bundle holds ARG_VEHICLE_SENSORS and ARG_VEHICLE_KEYS as JSON strings and
         * ARG_VEHICLE_ID as an Int.
         */
        fun newInstance(args: Bundle): SensorsDialog {
            return SensorsDialog().apply {
                arguments = args
            }
        }
    }
}
