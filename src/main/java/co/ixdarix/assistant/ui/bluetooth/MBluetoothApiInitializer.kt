/*
 * Exposes the BluetoothApi object as a no-argument function that returns it on each call.
 */
package co.ixdarix.assistant.ui.bluetooth

import co.ixdarix.core.data.api.bluetooth.BluetoothApi

 object MBluetoothApiInitializer: () -> BluetoothApi {
    override fun invoke(): BluetoothApi = BluetoothApi

}
