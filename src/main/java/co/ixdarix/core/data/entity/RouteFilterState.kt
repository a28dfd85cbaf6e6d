/*
 * Mutable route filter holding optional string-and-id pairs for vehicle, driver and device, a
 * duration defaulting to 5, and nullable start and finish bounds.
 */
package co.ixdarix.core.data.entity

import kotlin.Pair

data class RouteFilterState(
    var vehicle: Pair<String, Long>? = null,
    var driver: Pair<String, Long>? = null,
    var device: Pair<String, Long>? = null,
    var duration: Long = 5,
    var startFrom: DateAndTime? = null,
    var startTo: DateAndTime? = null,
    var finishFrom: DateAndTime? = null,
    var finishTo: DateAndTime? = null,
)
