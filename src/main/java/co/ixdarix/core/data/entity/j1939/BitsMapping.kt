/*
 * Pairs a nullable start and length with Interpretation entries and an expanded flag.
 */
package co.ixdarix.core.data.entity.j1939

data class BitsMapping(
    var expanded: Boolean?,
    var interpretation: List<Interpretation>?,
    var length: Int?,
    var start: Int?
)
