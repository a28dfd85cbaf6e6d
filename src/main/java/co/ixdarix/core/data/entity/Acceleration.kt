/*
 * Decodes a raw hex reading into a three-axis acceleration. The string must be "02" followed by
 * three 4-digit hex fields, and each field is read as a bitSize-bit two's complement integer and
 * divided by divBy to form an Axises3D. The axises getter checks isRawHexValid first. It returns
 * null when that check fails, when any field has more than bitSize bits, or on any exception.
 * timestamp is carried along but plays no part in decoding.
 */
package co.ixdarix.core.data.entity

import java.math.BigInteger
import java.util.regex.Pattern
import kotlin.math.pow

data class Acceleration(
    var rawHex: String,
    var timestamp: Long,
    var bitSize: Int,
    var divBy: Int
) {

    /**
     * Recomputed on every read from the current rawHex, bitSize and divBy, since all three are
     * mutable and nothing is cached; the three axes are decoded independently by the same steps.
     */
    val axises: Axises3D?
        get() {
            return if (!isRawHexValid) {
                null
            } else try {
                // After the two-character prefix, characters 2-5, 6-9 and 10-13 hold X, Y and Z;
                // the regex check guarantees exactly 14 characters, so these substrings stay in
                // range.
                val xHex = rawHex.substring(2, 6)
                val yHex = rawHex.substring(6, 10)
                val zHex = rawHex.substring(10, 14)

                // toString(2) drops leading zeros, so the bit string is usually shorter than the
                // field: hex "0010" becomes "10000" and "0000" becomes "0".
                var xBits = BigInteger(xHex, 16).toString(2)
                var yBits = BigInteger(yHex, 16).toString(2)
                var zBits = BigInteger(zHex, 16).toString(2)

                // X axis calculation
                var value = if (xBits.length > bitSize
                    || (!xBits.contains("0")&&!xBits.contains("1"))) null else {
                    var bits = java.lang.StringBuilder(xBits)
                    // Left-pads to bitSize so the first character is the sign bit; with bitSize
                    // 12, "10000" becomes "000000010000".
                    if (bitSize > bits.length) {
                        val zeros = bitSize - bits.length
                        for (x in 0 until zeros) {
                            bits = bits.insert(0, "0")
                        }
                    }
                    // The sign bit can only be 1 when the unpadded string already has exactly
                    // bitSize bits, because any padding puts a 0 in front; with bitSize 12, hex
                    // "FFFF" has 16 bits and was already turned into null by the length check.
                    val sign = if (bits[0] == '0') 1 else -1
                    if (sign == -1) {
                        // Working on the unpadded xBits gives the same result here, since a
                        // negative value means no padding was added.
                        val strBuff = StringBuffer(xBits)
                        var indexOfFirst1FromRight = strBuff.length - 1

                        // Scans from the right for the lowest set bit; every bit to its right is
                        // zero.
                        while (indexOfFirst1FromRight >= 0) {
                            if (strBuff[indexOfFirst1FromRight] == '1')
                                break
                            indexOfFirst1FromRight--
                        }

                        if (indexOfFirst1FromRight == -1) {
                            bits = java.lang.StringBuilder(('1' + "" + strBuff.toString()))
                        } else {
                            // Two's complement negation: keeps the lowest 1 and the zeros after it
                            // and flips every bit to its left, leaving the magnitude; with bitSize
                            // 16, hex "FFFF" becomes "0000000000000001", so the axis value is -1.
                            for (x in indexOfFirst1FromRight - 1 downTo 0) {
                                val current = strBuff[x]
                                strBuff.replace(x, x + 1, if (current == '1') "0" else "1")
                            }
                            bits = java.lang.StringBuilder(strBuff.toString())
                        }
                    }
                    // Sums every bit and then applies the sign. With bitSize 12, hex "0FFE" decodes
                    // to -2, "0010" to 16, and "0800", whose complement is itself, to -2048.
                    var sum = 0.0
                    for (x in 0 until bits.length) {
                        sum += (bits[bits.length - x - 1].toString().toInt() * 2.toDouble().pow(x)).toInt()
                    }
                    sum *= sign
                    sum
                }
                // Scales by divBy with floating-point division: with divBy 1000 a raw -1 becomes
                // -0.001, and divBy 0 yields Infinity, -Infinity or NaN instead of throwing.
                val x = if (value == null)
                    null
                else
                    value.toInt() / divBy.toDouble()

                // Y axis calculation
                value = if (yBits.length > bitSize
                    || (!yBits.contains("0")&&!yBits.contains("1"))) null else {
                    // The Y field goes through the same padding, sign and complement steps as X.
                    var bits = java.lang.StringBuilder(yBits)
                    if (bitSize > bits.length) {
                        val zeros = bitSize - bits.length
                        for (x in 0 until zeros) {
                            bits = bits.insert(0, "0")
                        }
                    }
                    val sign = if (bits[0] == '0') 1 else -1
                    if (sign == -1) {
                        val strBuff = StringBuffer(yBits)
                        var indexOfFirst1FromRight = strBuff.length - 1

                        while (indexOfFirst1FromRight >= 0) {
                            if (strBuff[indexOfFirst1FromRight] == '1')
                                break
                            indexOfFirst1FromRight--
                        }

                        if (indexOfFirst1FromRight == -1) {
                            bits = java.lang.StringBuilder(('1' + "" + strBuff.toString()))
                        } else {
                            for (x in indexOfFirst1FromRight - 1 downTo 0) {
                                val current = strBuff[x]
                                strBuff.replace(x, x + 1, if (current == '1') "0" else "1")
                            }
                            bits = java.lang.StringBuilder(strBuff.toString())
                        }
                    }
                    var sum = 0.0
                    for (x in 0 until bits.length) {
                        sum += (bits[bits.length - x - 1].toString().toInt() * 2.toDouble().pow(x)).toInt()
                    }
                    sum *= sign
                    sum
                }
                val y = if (value == null)
                    null
                else
                    value.toInt() / divBy.toDouble()

                // Z axis calculation
                value = if (zBits.length > bitSize
                    || (!zBits.contains("0")&&!zBits.contains("1"))) null else {
                    // The Z field is decoded exactly as X and Y.
                    var bits = java.lang.StringBuilder(zBits)
                    if (bitSize > bits.length) {
                        val zeros = bitSize - bits.length
                        for (x in 0 until zeros) {
                            bits = bits.insert(0, "0")
                        }
                    }
                    val sign: Int = if (bits[0] == '0') 1 else -1
                    if (sign == -1) {
                        val strBuff = StringBuffer(zBits)
                        var indexOfFirst1FromRight = strBuff.length - 1

                        while (indexOfFirst1FromRight >= 0) {
                            if (strBuff[indexOfFirst1FromRight] == '1')
                                break
                            indexOfFirst1FromRight--
                        }

                        if (indexOfFirst1FromRight == -1) {
                            bits = java.lang.StringBuilder(('1' + "" + strBuff.toString()))
                        } else {
                            for (x in indexOfFirst1FromRight - 1 downTo 0) {
                                val current = strBuff[x]
                                strBuff.replace(x, x + 1, if (current == '1') "0" else "1")
                            }
                            bits = java.lang.StringBuilder(strBuff.toString())
                        }
                    }
                    var sum = 0.0
                    for (x in 0 until bits.length) {
                        sum += (bits[bits.length - x - 1].toString().toInt() * 2.toDouble().pow(x)).toInt()
                    }
                    sum *= sign
                    sum
                }
                val z = if (value == null)
                    null
                else
                    value.toInt() / divBy.toDouble()

                // A single rejected axis makes the whole reading null rather than a partial
                // vector.
                if (x == null || y == null || z == null)
                    null
                else
                    Axises3D(x, y, z)
            } catch (e: Throwable) {
                // Any exception during decoding becomes a null reading, so callers get either a
                // full vector or null.
                null
            }
        }

    /**
     * matches() requires the whole string to fit, so a valid value is exactly 14 characters: "02"
     * then 12 hex digits in either case. For example "02000100020003" with bitSize 12 and divBy 1
     * decodes to (1.0, 2.0, 3.0).
     */
    private val isRawHexValid: Boolean
        get() {
            // The pattern is compiled again on each check.
            val pattern = Pattern.compile("02[0-9a-fA-F]{12}$")
            return !rawHex.isBlank() && !rawHex.isEmpty()&&pattern.matcher(rawHex).matches()
        }
}
