/*
 * Holds a sensor's name, numeric type and serial number.
 */
package co.ixdarix.core.data.entity

data class IxdarixSensor(
    var name: String,
    var type: Number,
    var serial: String
)
