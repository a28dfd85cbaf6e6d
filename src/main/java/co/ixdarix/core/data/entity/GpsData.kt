/*
 * Stores one timestamped position fix with nullable location, motion and accuracy fields. Its
 * companion gives the distance in metres between two points, folding in any elevation difference.
 */
package co.ixdarix.core.data.entity

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

data class GpsData(var timestampGps: Long = 0) {
    var lat: Double? = null

    var lng: Double? = null

    var altitude: Double? = null

    var speed: Double? = null

    var horizontalAppx: Double? = null

    var verticalAppx: Double? = null

    var distanceFromLastPosition: Double? = null

    var bearing: Double? = null

    /**
     * This no-argument overload copies every field, while the generated copy would carry only
     * timestampGps and leave the rest null.
     */
    fun copy(): GpsData {
        val newGpsData = GpsData(this.timestampGps)
        newGpsData.run {
            lat = this@GpsData.lat
            lng = this@GpsData.lng
            altitude = this@GpsData.altitude
            speed = this@GpsData.speed
            horizontalAppx = this@GpsData.horizontalAppx
            verticalAppx = this@GpsData.verticalAppx
            bearing = this@GpsData.bearing
            distanceFromLastPosition = this@GpsData.distanceFromLastPosition
        }
        return newGpsData
    }

    override fun toString(): String {
        return "(${lat}, ${lng}), altitude ${altitude?.toFloat()}, speed ${speed}, bearing ${bearing}, diff from last gps: $distanceFromLastPosition"
    }

    companion object {
        // La distance à partir des coordonnées GPS projetées en 3D (pour le dénivelé).
        fun gpsDistance(
            lat1: Double?,
            lat2: Double?,
            lon1: Double?,
            lon2: Double?,
            el1: Double = 0.0,
            el2: Double = 0.0
        ): Double? {
            // Any missing coordinate gives null; note the order is both latitudes, then both
            // longitudes.
            if (lat1 == null || lat2 == null || lon1 == null || lon2 == null) return null
            val r = 6371 // km
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            // For points 0.01 degree of latitude apart on one meridian, dLat is about 0.00017453
            // rad and a about 7.615e-9.
            val a =
                sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(
                    dLon / 2
                )
            val c = 2 * atan2(sqrt(a), sqrt(1 - a))
            var d = r * c // Distance in km
            // That example gives c about 0.00017453 and d about 1111.95 m.
            d = d * 1000 // Distance in m
            // Use Pythagoras theorem to calculate 3D distance dist
            return sqrt(d.pow(2.0) + (el1 - el2).pow(2.0))
        }
    }
}
