/*
 * Request body pairing a list of sensors with a list of key-value entries.
 */
package co.ixdarix.core.data.entity

data class SensorPatchRequest(
    var bluetooth_sensors: List<IxdarixSensor>,
    var key_values: List<KeyValue>
)
