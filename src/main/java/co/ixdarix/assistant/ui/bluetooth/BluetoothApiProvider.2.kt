package co.ixdarix.assistant.ui.bluetooth

import co.ixdarix.core.data.api.bluetooth.BluetoothApi

/**
 * Exposes BluetoothApi as a function; every call returns that same object.
 */
internal object BluetoothApiProvider : () -> BluetoothApi {
    override fun invoke(): BluetoothApi {
        return BluetoothApi
    }
}
