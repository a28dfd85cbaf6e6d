/*
 * Holds a route's ids, trip figures, linked device, driver and vehicle, and its start and end
 * places.
 */
package co.ixdarix.core.data.entity

/**
 * Only id is in the constructor, so equals, hashCode and copy consider id alone.
 */
data class IxdarixRoute(
    var id: Long? = null
){
    class Geocode{
        var lat: String? = null
        var lon: String? = null
        var display_name: String? = null
    }
    var team_id: Int? = null
    var driver_id: Int? = null
    var driver_tag: String? = null
    var vehicle_id: Int? = null
    var mileage: String? = null
    var duration: String? = null
    var created_at: String? = null

    var device: Device? = null
    var driver: Driver? = null
    var vehicle: Vehicle? = null
    var start_geocode: Geocode? = null
    var end_geocode: Geocode? = null

}
