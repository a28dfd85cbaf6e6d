/*
 * Holds one device's record as mutable fields: team, model, vehicle and setting ids, a last
 * position, a latest diagnostic, and hardware, firmware, asset and setting typed Any?. Only id is
 * in the constructor, so equals, hashCode and copy compare and carry id alone.
 */
package co.ixdarix.core.data.entity

data class Device(
    var id: Int = 0,
) {
    var serial: String? = null
    var team_id: Int = 0
    var model_id: Int = 0
    var hardware: Any? = null
    var firmware: Any? = null
    var asset: Any? = null
    var last_position: LastPosition? = null
    var vehicle_id: Int? = null
    var setting: Any? = null
    var setting_id: Int = 0
    var settingsAsJson: String? = null
    var imei: String? = null
    var nfc_mac_address: String? = null
    var bluetooth_address: String? = null
    var fullBtName: String? = null
    var lastDiagnostic: DiagnosticsStatus? = null

    /**
     * Removes every colon, so "AA:BB:CC" becomes "AABBCC", and a null address stays null.
     */
    val readableBtAddress: String?
        get() = bluetooth_address?.replace(":", "")

    /**
     * A null address prints as text, giving for example "5 - null".
     */
    val readableIdAndMac: String
        get() = "$id - $bluetooth_address"

    override fun toString(): String {
        return "id $id, $serial, nfc_mac_address $nfc_mac_address, bluetooth_address $bluetooth_address, asset [$asset]"
    }

    companion object {
        /**
         * Retourne le nombre de bits et le coefficient d'accélération
         * correspondant au matériel.
         */
        fun getDeviceAccelerationSettings(hardwareId: Int?): Pair<Int, Int>? {
            return try {
                when {
                    hardwareId == 3 || hardwareId == 4 || hardwareId == 7 -> Pair(16, 16_384)
                    // A null hardware id lands here and gets 12 and 1_024, while any id not listed
                    // returns null.
                    hardwareId == 1 || hardwareId == 2 || hardwareId == null -> Pair(12, 1_024)
                    else -> null
                }
            } catch (e: Exception) {
                null
            }
        }
    }
}
