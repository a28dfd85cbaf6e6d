/*
 * Collects constant keys and codes passed between screens, with string helpers for colon-separated
 * hardware addresses, case-insensitive matching and a fixed version label.
 */
package co.ixdarix.assistant.utils

import java.util.Locale

object AssistantUtils {
    const val OAUTH_CLIENT_ID = 21
    const val OAUTH_REDIRECT_URL = "co.ixdarix.assistant:/oidc_callback"

    const val INTENT_VEHICLES = "vehicles"
    const val INTENT_VEHICLE = "INTENT_VEHICLE"
    const val INTENT_DEVICES = "devices"
    const val INTENT_DEVICE_ID = "device_id"

    const val INTENT_DEVICE_HARDWARE_ID = "INTENT_DEVICE_HARWARE_ID"
    const val INTENT_DEVICE_NEARBY = "is_device_nearby"
    const val INTENT_DEVICE_SERIAL_WITHOUT_COLONS = "device_serial_without_columns"
    const val INTENT_DEVICE_SERIAL_WITH_COLONS = "device_serial_with_columns"

    const val ARG_DEVICE_POSITION = "device_position"
    const val ARG_DEVICE_ADDRESS = "device_address"
    const val ARG_TITLE = "device_title"

    const val ARG_VEHICLE_SENSORS = "ARG_VEHICLE_SENSORS"
    const val ARG_VEHICLE_KEYS = "ARG_VEHICLE_KEYS"
    const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"

    const val INTENT_DEVICE_FIRMWARE = "device_firmware"
    const val WE_IXDARIX = "WeIxdarix"
    const val GSM_UP = "Ixdarix_GSMUP"
    const val INTENT_QR_SERIAL = "qr_device_serial"

    const val PREF_FILENAME = "filename"

    const val REQUEST_ENABLE_BT = 12

    //nfc
    const val NFC_BT_ACR = "ACR1255U-J1"
    const val INTENT_NEW_NFC = "new_nfc"
    const val RESULT_NFC = "result_nfc"
    const val REQUEST_NFC = 10


    // Expects a colon-separated address; swaps hex pairs from both ends inwards.
    fun swapMacEndianness(mac: String, pairCount: Int = 6): String {
        val half = pairCount / 2
        val result = StringBuilder()

        // Trace with the default six pairs on "AA:BB:CC:DD:EE:FF": i=0 builds "FF::AA"; i=1
        // inserts "EE::BB" at index 3, giving "FF:EE::BB:AA"; i=2 inserts "DD:CC" at index 6,
        // giving "FF:EE:DD:CC:BB:AA".
        for (i in 0 until half) {
            val nextHexPairStartIdx = pairCount * 2 + (pairCount - 1 - i) - (i * 2 + 2)
            val startIdx = i * pairCount / 2
            val pair1 = mac.substring(startIdx, startIdx + 2)
            val pair2 = mac.substring(nextHexPairStartIdx, nextHexPairStartIdx + 2)
            // Each insert lands between the two colons of the previous "::", which is why only the
            // last, innermost step uses a single colon.
            result.insert(
                startIdx,
                if (i != half - 1) "$pair2::$pair1" else "$pair2:$pair1"
            )
        }

        return result.toString()
    }

    fun addColonToAddress(address: String?): String? {
        if (address == null) return null
        val result = StringBuilder()
        // Adds a colon after every second character except the last, so "AABBCC" gives "AA:BB:CC",
        // an odd-length "AAB" gives "AA:B", and an empty string stays empty.
        for (i in address.indices) {
            result.append(address[i])
            if (i % 2 == 1 && i != address.length - 1) {
                result.append(":")
            }
        }
        return result.toString()
    }

    fun contains(s1: String?, s2: String?): Boolean {
        // Lowercases both strings with the default locale before the substring test. If either
        // string is null the result is false, and an empty s2 matches any non-null s1.
        if (s1 != null && s2 != null) return s1.lowercase(Locale.getDefault()).contains(s2.lowercase(Locale.getDefault()))
        return false
    }

    fun getAssistantVersion() : String {
        // The text is fixed, so it must be edited by hand whenever the release label changes.
        return "Version 1.61-scaninfo/interpreterV2-26/release"
    }
}
