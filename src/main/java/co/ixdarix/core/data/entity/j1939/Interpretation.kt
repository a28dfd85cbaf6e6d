/*
 * Holds an active flag, an Int binary value and a description text, each mutable and nullable.
 */
package co.ixdarix.core.data.entity.j1939

data class Interpretation(
    var active: Boolean?,
    var binary: Int?,
    var description: String?
)
