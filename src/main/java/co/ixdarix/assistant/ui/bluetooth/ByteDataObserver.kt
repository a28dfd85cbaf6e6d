package co.ixdarix.assistant.ui.bluetooth

import android.widget.TextView
import androidx.lifecycle.Observer
import co.ixdarix.assistant.R

/**
 * An observer class for monitoring changes in the byte data received from the Bluetooth device.
 * This observer updates the UI based on the data received and the connection status.
 *
 * @param activity The [TelemetryActivity] that owns this observer.
 */
internal class ByteDataObserver(
    private val activity: TelemetryActivity
) : Observer<Pair<ByteArray, String>?> {

    // Called when new byte data is received from the Bluetooth device.
    override fun onChanged(data: Pair<ByteArray, String>?) {
        // Bytes arriving before mInterpreter is set, or with no bytes, are dropped and leave the
        // status text unchanged.
        if (data?.first != null && activity.mInterpreter != null) {
            // Update the UI to show that the device is connected.
            activity.findViewById<TextView>(R.id.statusTV).text =
                activity.getString(R.string.connected)
            // The whole pair is passed on, so the string reaches parsing unchanged.
            activity.parseUpdate(data)
        } // end of if
    } // end of onChanged
}
