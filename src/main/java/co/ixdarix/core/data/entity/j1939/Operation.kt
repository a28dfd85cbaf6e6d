/*
 * Pairs a Double factor with a String type, and either may be null.
 */
package co.ixdarix.core.data.entity.j1939

data class Operation(
    var factor: Double?,
    var type: String?
)
