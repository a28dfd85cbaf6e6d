/*
 * Describes one device event with an id, an event name and a creation time string, plus metadata
 * whose nullable flags mark which kinds of update it carried.
 */
package co.ixdarix.core.data.entity

class DeviceEvent {
    class EventMetadata {
        var mcu_fw_update: Boolean? = null
        var gsm_fw_update: Boolean? = null
        var passenger_file_update: Boolean? = null
        var nfc_driver_update: Boolean? = null
        var setting_update: Boolean? = null
    }

    var id: String? = null
    var event: String? = null
    var metadata: EventMetadata? = null
    var created_at: String? = null
}
