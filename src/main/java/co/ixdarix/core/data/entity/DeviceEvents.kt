/*
 * Pairs a device id with its event list, which stays null until set.
 */
package co.ixdarix.core.data.entity

data class DeviceEvents(var id: Int) {
    var data: List<DeviceEvent>? = null
}
