/*
 * Wraps a device list in a data field that is null until assigned.
 */
package co.ixdarix.core.data.entity

class DevicesData {
    var data: List<Device>? = null
}
