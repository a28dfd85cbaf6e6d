/*
 * Wraps a nullable list of DeviceSettings, so a null list stays distinct from an empty one.
 */
package co.ixdarix.core.data.entity.j1939

data class DeviceSettingsData(
    var data: List<DeviceSettings>?
)
