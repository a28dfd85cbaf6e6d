/*
 * Holds an optional list of vehicles in a data field, which is null when absent.
 */
package co.ixdarix.core.data.entity

class VehiclesData {
    var data: List<Vehicle>? = null
}
