/*
 * Holds the fields describing one asset. Most values are nullable, but both lists, data_sources
 * and show_speed must always be supplied.
 */
package co.ixdarix.core.data.entity

data class NewAssetPayload(
		val id: Int?,
		val vin: String?,
		val plate: String?,
		val fuel: String?,
		val manufacturer: String?,
		val model: String?,
		val internal_id: String?,
		var bluetooth_sensors: List<IxdarixSensor>,
		var key_values: List<KeyValue>,
		val speed_unit: String?,
		val data_sources: List<String>,
		val device: Int?,
		val asset_type: String?,
		val asset_subtype: String?,
		val show_speed: Boolean,
		val size: String?,
)
