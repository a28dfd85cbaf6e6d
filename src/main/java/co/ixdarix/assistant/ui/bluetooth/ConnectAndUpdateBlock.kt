package co.ixdarix.assistant.ui.bluetooth

/**
 * This class is responsible for connecting to the Bluetooth device and updating the UI as its connection state changes.
 *
 * @param activity The [TelemetryActivity] instance that this block belongs to.
 */
class ConnectAndUpdateBlock (
    private val activity: TelemetryActivity
) {

    /**
     * Connects to the Bluetooth device and sets up the connection state observer to update the UI
     * as the connection state changes.
     */
    fun run() {
         // turn bluetooth on
         activity.mBluetoothApi.turnBtOnInstantly()

         // connect to the device
         activity.mBluetoothApi.connect(activity.mDeviceMac)
             .observe(activity, ConnectionStateObserver(activity))
    }
}
