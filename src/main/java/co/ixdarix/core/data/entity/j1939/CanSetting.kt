/*
 * Groups a setting's pgn, name, type, frequency and MappingRule list with nested config objects;
 * every field is nullable, and global and telemetry cannot be reassigned.
 */
package co.ixdarix.core.data.entity.j1939

data class CanSetting(
    var alert_id: Int?,
    var context: Boolean?,
    var frequency: Int?,
    var mappingRules: List<MappingRule>?,
    var multiBytesConfig: MultiBytesConfig?,
    var name: String?,
    var pgn: Int?,
    var priority: Priority?,
    var source_address: SourceAddress?,
    var type: Int?,
    val global: Boolean?,
    val telemetry: Int?,
)
