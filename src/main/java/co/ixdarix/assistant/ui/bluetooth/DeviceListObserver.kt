package co.ixdarix.assistant.ui.bluetooth

import android.util.Log
import androidx.lifecycle.Observer
import co.ixdarix.core.data.api.bluetooth.BtDevice

/**
 * This class is responsible for observing the list of Bluetooth devices and
 * updating the [TelemetryActivity] instance accordingly.
 */
internal class DeviceListObserver(
    private val activity: TelemetryActivity
) : Observer<List<BtDevice>> {

    /**
     * Removes the connection status and byte observers of all devices in the list and
     * observes the byte data of the first device.
     */
    override fun onChanged(
        devicesList: List<BtDevice>
    ) {
        Log.d(activity.TAG, "removing all connection observers")
        // remove observers
        for (device in devicesList) {
            // Clears every connection status and byte observer this activity holds on each listed
            // device, so only the one added below receives the bytes.
            device.connectionStatusLD.removeObservers(activity)
            device.byteLD.removeObservers(activity)
        } // end of for
        Log.d(activity.TAG, "observing ${devicesList.firstOrNull()?.rxDevice?.macAddress} connection status")
        // Only the first device's bytes are observed. An empty list leaves no byte observer added
        // here.
        devicesList.firstOrNull()?.byteLD?.observe(activity, ByteDataObserver(activity))
    } // end of onChanged()
}
