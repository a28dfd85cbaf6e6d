/*
 * Describes one value with its name, unit, numeric value, na flag and telemetry fields.
 */
package co.ixdarix.core.data.entity.j1939

data class CanSettingInterpretation(
    var message: CanSettingMessage?,
    var name: String?,
    var na: Boolean?,
    var unit: String?,
    var value: Number?,
    var frequency: Int?,
    var telemetryId: Int?,
    var telemetryIdIsGlobal: Boolean?
) {
    /**
     * Holds an Int binary field with a description.
     */
    data class CanSettingMessage(
        var binary: Int?,
        var description: String?
    )
}
