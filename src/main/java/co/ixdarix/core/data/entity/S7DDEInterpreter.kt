/*
 * Turns a sensor's hex advertising and scan-response string into pressure, temperature and an
 * optional status, and pairs that reading with a sensor's mac and id for display. parseRaw checks
 * fixed prefixes, cuts the scan response by its length byte and reads little-endian fields; any
 * failure yields null.
 */
package co.ixdarix.core.data.entity

class S7DDEInterpreter {
    data class S7Data(
        val pressure: Float,
        val temperature: Float,
        val mask: S7Mask?
    ) {
        companion object {
            /**
             * Config values
             */
            private const val minPressure = 0.1
            private const val maxPressure = 1.4
            private const val errorPercentage = 1.0

            /**
             * Common methods
             */
            fun parseRaw(rawHex: String): S7Data? {
                // Out-of-range substrings or bad hex digits throw and are caught below, so short
                // or malformed input ends as null rather than an exception.
                try {
                    if( rawHex.length <= 8                  // valid data must be at least 9 characters
                        || (rawHex.substring(0, 6) != "020106") // advertising data must start with 020106
                        || (rawHex.substring(8, 14) != "FFFFFF") // scan response must start with FFFFFF
                    ) {
                        return null
                    }

                    val len = rawHex.substring(6, 8).toInt(16) // scan response len
                    // The end index is (len + 4) * 2 hex characters, e.g. len 0x1B = 27 gives end
                    // 62, so data spans characters 8 to 61.
                    val data = rawHex.substring(8, (len + 4) * 2)

                    // now try to calculate values
                    val pressure = data.substring(12,16)
                        .takeIf { it.isNotEmpty() && it.length % 2 == 0 }
                        ?.chunked(2)
                        ?.reversed()
                        ?.joinToString("")
                        ?.toInt(16) ?.let {
                            // Bytes are little-endian: characters "E803" reverse to 0x03E8 = 1000,
                            // and scaling by 0.1 gives 100.0 kPa.
                            normPressure(it)
                        } ?: throw IllegalStateException("Can not parse pressure")

                    // One byte offset by 40, e.g. 0x3C = 60 gives 20 °C.
                    val temperature = data.substring(16,18)
                        .toInt(16).let {
                            normTemperature(it)
                        }

                    // Four-byte status word, reversed like the pressure bytes.
                    val mask = data.substring(18,26)
                        .takeIf { it.isNotEmpty() && it.length % 2 == 0 }
                        ?.chunked(2)
                        ?.reversed()
                        ?.joinToString("")
                        ?.toInt(16)?: 1

                    return S7Data(pressure, temperature, whichMask(mask))
                } catch (e: Exception) {
                    // malformed data yields no result
                }
                return null
            }

            /**
             * Only an exact match to one enum value yields a mask, so a word with several bits set
             * gives null.
             */
            private fun whichMask(rawValue: Int): S7Mask? {
                return S7Mask.values().find { it.value == rawValue }
            }

            private fun normPressure(rawValue: Int ): Float{
                return rawValue * 0.1f
            }

            private fun normTemperature(rawValue: Int ): Float{
                return rawValue - 40f
            }
        }
    }

    enum class S7Mask(
        val value: Int,
        val description: String
    ) {
        LowBattery(0x00000400, "Low Battery"),
        NoAccelerometer(0x02000000, "No accelerometer data"),
        NoPressure(0x04000000, "No pressure data"),
        NoTemperature(0x10000000, "No temperature data"),
        BleProductionMode(0x01000000, "OK - production mode")
    }

    data class S7Sensor(
        val mac: String,
        val id: String,
        var value: S7Data?
    ) {
        /**
         * Shows the serial when no reading is parsed; otherwise shows pressure and temperature,
         * adding the status text only when a mask matched.
         */
        fun getReadableValues(): String {
            var result = ""

            if (value == null) {
                result = "Serial: $id"
            } else {
                result = "${value?.pressure} kPa; ${value?.temperature} °C"
                if (value?.mask != null) {
                    result += "; Status: ${value?.mask!!.description}"
                }
            }
            return result
        }
    }
}
