/*
 * Groups a nullable Bitmask with Int bytemask and value fields, all mutable.
 */
package co.ixdarix.core.data.entity.j1939

data class MultiBytesConfig(
    var bitmask: Bitmask?,
    var bytemask: Int?,
    var value: Int?
)
