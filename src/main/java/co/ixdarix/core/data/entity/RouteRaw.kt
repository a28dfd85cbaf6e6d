/*
 * Mirrors a feature list of route points, each with a geometry holding a type and a coordinate
 * list, and properties holding ids, speeds and time strings; every field is nullable, so absent
 * keys stay null.
 */
package co.ixdarix.core.data.entity

import java.util.ArrayList

class RouteRaw {
    var features: ArrayList<IxdarixRoutePoint>? = null

    class IxdarixRoutePoint {
        var geometry: Geometry? = null
        var properties: Property? = null

        class Geometry {
            var type: String? = null
            var coordinates: ArrayList<Double>? = null
        }

        data class Property(
            var id: Long? = null,
            var road_max_speed: Double? = null,
            var speed: Double? = null,
            var created_at: String? = null,
            var timestamp: String? = null,
        )
    }
}
