/*
 * Supplier function that returns the BluetoothApi object on every call.
 */
package co.ixdarix.assistant.ui.bluetooth

import co.ixdarix.core.data.api.bluetooth.BluetoothApi

object BluetoothApiProvider : (() -> BluetoothApi) {
  override fun invoke(): BluetoothApi = BluetoothApi
}
