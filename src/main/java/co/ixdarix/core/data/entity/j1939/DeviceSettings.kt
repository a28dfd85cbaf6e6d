/*
 * Holds a named, typed record with its id, CanSetting list, and created_at and updated_at as
 * strings.
 */
package co.ixdarix.core.data.entity.j1939

data class DeviceSettings(
    var can_setting: List<CanSetting>?,
    var created_at: String?,
    var id: Int?,
    var name: String?,
    var type: String?,
    var updated_at: String?
)
