/*
 * Signal with a numeric id and an optional label and unit.
 */
package co.ixdarix.core.data.entity

data class Signal(
    var id: Int,
    var label: String?,
    var unit: String?
)
