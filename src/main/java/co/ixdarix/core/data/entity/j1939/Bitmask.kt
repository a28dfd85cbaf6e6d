/*
 * Holds a nullable start and length, both mutable and possibly absent.
 */
package co.ixdarix.core.data.entity.j1939

data class Bitmask(
    var length: Int?,
    var start: Int?
)
