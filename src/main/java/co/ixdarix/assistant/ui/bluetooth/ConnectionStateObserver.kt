package co.ixdarix.assistant.ui.bluetooth

import android.widget.TextView
import androidx.lifecycle.Observer
import co.ixdarix.assistant.R
import co.ixdarix.core.data.api.server.IxdarixRequest
import com.polidea.rxandroidble2.RxBleConnection

/**
 * An observer class for monitoring the connection state of a device.
 * This observer updates the user interface based on the connection state of the device.
 *
 * @param activity The [TelemetryActivity] that owns this observer.
 */
internal class ConnectionStateObserver(
    private val activity: TelemetryActivity
) : Observer<IxdarixRequest<out RxBleConnection>> {

    // Called when the connection state of the device changes.
    override fun onChanged(connectionStatus: IxdarixRequest<out RxBleConnection>?) {
        // Clears any click handler on the status view at every state change, so a handler set for
        // an earlier state does not carry over. A null or unlisted state only clears the handler.
        activity.findViewById<TextView>(R.id.statusTV).setOnClickListener(null)

        // Update the UI based on the connection state.
        if (connectionStatus is IxdarixRequest.SUCCESS) {
            // If the device is connected, call the `deviceConnected()` function.
            activity.deviceConnected()
        } else if (connectionStatus is IxdarixRequest.LOADING) {
            // If the device is connecting, display a "Connecting Device" status message.
            activity.findViewById<TextView>(R.id.statusTV).text =
                activity.getString(R.string.connecting_device)
        } else if (connectionStatus is IxdarixRequest.FAILURE) {
            // If there is an error, call the `deviceDisconnected()` function.
            activity.deviceDisconnected(connectionStatus.text)
        }
    } // end of onChanged
}
