/*
 * Wraps a nullable list of IxdarixRoute values in its data field.
 */
package co.ixdarix.core.data.entity

class RouteData {
    var data: List<IxdarixRoute>? = null
}
