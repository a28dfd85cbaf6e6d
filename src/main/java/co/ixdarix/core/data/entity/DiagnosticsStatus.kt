/*
 * Holds one device diagnostic reading with all fields nullable; only id takes part in equals,
 * hashCode and toString.
 */
package co.ixdarix.core.data.entity

data class DiagnosticsStatus(
    var id: Int? = null
) {
    var gsm_error_rate: Int? = null

    var signal_strength: Int? = null

    var speed: String? = null

    var satellite: Int? = null

    var can_status: Int? = null

    var io_status: Int? = null

    var created_at: String? = null

    var operator: String? = null
}
