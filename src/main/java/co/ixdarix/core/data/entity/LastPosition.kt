package co.ixdarix.core.data.entity

import java.util.ArrayList

/**
 * Records a position under a fixed id; the point and timestamp start as null.
 */
data class LastPosition(val id: Int) {
    var point: Point? = null
    var timestamp: String? = null

    class Point {
        /**
         * Stays null until a list is assigned.
         */
        var coordinates: ArrayList<Double>? = null
    }
}
