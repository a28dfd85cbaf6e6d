/*
 * Describes one mapping rule: byte and bit position fields, sign and endianness flags, a unit, and
 * nested bit mappings and operations, all nullable.
 */
package co.ixdarix.core.data.entity.j1939

data class MappingRule(
    var alias: String?,
    var bitlength: Int?,
    var bits: Int?,
    var bits_mapping: List<BitsMapping>?,
    var byte: Int?,
    var endianness: Boolean?,
    var name: String?,
    var offset: Int?,
    var operations: List<Operation>?,
    var signed: Boolean?,
    var unit: String?,
    var telemetry: Int ?,
    val bitoffset: Int?,
    val direction: Int?,
    val endianness_mode: Int?,
    val global: Boolean?
)
