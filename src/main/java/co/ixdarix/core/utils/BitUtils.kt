/*
 * Converts between byte arrays, bit sets, hex strings and strings of '0' and '1' characters, and
 * reads signed integers and bit fields from them. The functions keep no shared state, and only
 * fromSignedBitstring calls another one, findTwosComplement, to get a negative value's magnitude.
 * The three hex-string extensions read two characters per byte and return null on empty or
 * odd-length input.
 */
package co.ixdarix.core.utils

import java.util.BitSet
import kotlin.math.ceil
import kotlin.math.pow

/**
 * Each byte is written most significant bit first: j walks positions 7 down to 0 while mask walks
 * bits 0 upward, so 0x05 becomes "00000101".
 */
internal fun ByteArray.toBitString(): String {
    val chars = CharArray(size * 8)
    var index: Int
    for (i in indices) {
        val byte = get(i)
        index = i shl 3 // times 8
        var mask = 1
        for (j in 7 downTo 0) {
            chars[index + j] = if ((byte.toInt() and mask) == 0) '0' else '1'
            mask = mask shl 1
        }
    }
    return String(chars)
}

/**
 * Index 0 lands at the right end, so bits {0, 2} at width 4 give "0101". Every set index must be
 * below bits, or setCharAt gets a negative position.
 */
internal fun BitSet.toBitString(bits: Int): String {
    var keyString = StringBuilder()
    for (i in 0 until bits) {
        keyString.append("0")
    }
    // An empty set prints "{}", which would not parse as numbers.
    if (length() == 0) {
        return keyString.toString()
    }
    val bitSetString = this.toString().replace("{", "").replace("}", "")
    val list = mutableListOf<Int>()
    val split = bitSetString.split(", ")
    for (indexText in split) {
        list.add(indexText.toInt())
    }
    for (i in list) {
        keyString.setCharAt(bits - i - 1,'1')
    }
    return keyString.toString()
}

/**
 * startIndex is 1-based, so "10110".bitSubstring(2, 3) gives "011".
 */
internal fun String.bitSubstring(startIndex: Int?,length: Int?): String? {
    return if (startIndex == null || length == null) null else this.substring((startIndex - 1), (startIndex + length - 1))
}

/**
 * Formatter treats a negative byte as unsigned, so -1 gives "FF".
 */
internal fun ByteArray.toHexString(): String {
    val sb: StringBuilder = StringBuilder()
    this.forEach { b -> sb.append(String.format("%02X", b)) }
    return sb.toString()
}

// Parses a two's complement bit string padded to bitSize; returns null if too long or without bits
internal fun fromSignedBitstring(raw: String,bitSize: Int): Int? {
    val bitstring = StringBuilder(raw)
    // True only when neither '0' nor '1' occurs, which also rejects an empty string.
    val invalidCharacter = !bitstring.contains("0") && !bitstring.contains("1")
    if (bitstring.length > bitSize || invalidCharacter) {
        return null
    }
    // Padding makes shorter input non-negative: "11" at bitSize 4 reads as 3.
    if (bitSize > bitstring.length) {
        for (i in 0 until bitSize - bitstring.length) {
            bitstring.insert(0, "0")
        }
    }
    // A leading '1' means raw was not padded, so complementing raw gives the magnitude that sign
    // then negates.
    val (sign, newBitstring) = if (bitstring[0] == '0') 1 to bitstring else -1 to StringBuilder(
        findTwosComplement(
            raw
        )
    )
    var decimal = 0
    // Every bit counts: "0101" at bitSize 4 gives 5, "1110" gives -2, and "1000", whose
    // complement is itself, gives -8.
    for (i in 0 until newBitstring.length) {
        decimal += (newBitstring[newBitstring.length - i - 1].toString().toInt() * 2.0.pow(i)).toInt()
    }
    return decimal * sign
}

/**
 * Copies bits up to and including the lowest '1' and flips the rest, so "0110" gives "1010".
 */
internal fun findTwosComplement(binary: String): String{
    val buffer = StringBuffer(binary)
    var index = buffer.length - 1
    // step 1 search for least significant '1' bit
    while (index >= 0 && buffer[index] != '1') index--
    if (index == -1) {
        return StringBuilder().append('1').append(buffer).toString() // case 1: all '0' bits
    }
    // flip all bits (so '0' becomes '1', and '1' becomes '0') to the left of least
    // significant '1' bit
    for (j in index - 1 downTo 0) {
        val charToFlip = buffer[j]
        val flippedChar = if (charToFlip == '1') '0' else '1'
        buffer.replace(j, j + 1, flippedChar.toString())
    }
    return buffer.toString()
}


/**
 * Reverses byte order only, so "A1B2C3" gives "C3B2A1".
 */
internal fun String.hexReverseMostSignificantByte(): String? {
    if (isNullOrEmpty() || length % 2 != 0) {
        return null
    }
    val sb = StringBuilder()
    for (i in 0 until length / 2) {
        val substring = substring(length - 2 * (i + 1), length - 2 * i)
        sb.append(substring)
    }
    return sb.toString()
}

internal fun String.hexReverseMostSignificantBit(): String? {
    if (isNullOrEmpty() || length % 2 != 0) {
        return null
    }
    val sb = StringBuilder()
    for (i in 0 until length / 2) {
        val substring = substring(2 * i,2 * i + 2)
        // Each byte is padded to eight bits so that reversal moves its leading zeros to the end.
        val str = StringBuilder(substring.toUByte(16).toString(2))
        var missingZeros = 8 - str.length
        while (missingZeros!=0){
            str.insert(0,'0')
            missingZeros--
        }
        // toString(16) writes lowercase without padding, so "0F" gives "f0" and "80" gives "1".
        sb.append(str.reversed().toString().toUByte(2).toString(16))
    }
    return sb.toString()
}

// Cuts the byte offset from the hex string, then returns bitLength bits after the bit offset
internal fun String.hexGetBitsFromOffset(
    bitLength: Int,
    byteOffset:Int,
    byteOffsetLeftToRight:Boolean,
    bitOffset:Int,
    bitOffsetLeftToRight:Boolean,
): String?{
    if (isNullOrEmpty() || length % 2 != 0) {
        return null
    }
    val hex = StringBuilder(this)
    var offsetHex : String
    if (byteOffsetLeftToRight) {
        offsetHex = hex.removeRange(0,byteOffset*2).toString()
    }else{
        offsetHex = hex.removeRange(length - byteOffset*2,length).toString()
    }
    // Keeps only the bytes bitLength needs, 2 for 9 bits; bitOffset plus bitLength must fit in
    // them or substring throws.
    val byteLength = ceil(bitLength/8.0).toInt()
    if (byteOffsetLeftToRight) {
        offsetHex = offsetHex.substring(0,byteLength*2)
    }else{
        offsetHex = offsetHex.substring(offsetHex.length - byteLength*2,offsetHex.length)
    }
    val sb = StringBuilder("")
    var iter = 0
    // Inserting each byte's bits at the front keeps the original bit order.
    while (iter<byteLength){
        iter++
        val substring = offsetHex.substring(offsetHex.length - 2*iter,offsetHex.length - 2*(iter - 1))
        val strBit = StringBuilder(substring.toUByte(16).toString(2))
        var missingZeros = 8 - strBit.length
        while (missingZeros!=0){
            strBit.insert(0,'0')
            missingZeros--
        }
        sb.insert(0,strBit)
    }
    var bitOffsetString : String
    // Tracing "A1B2C3" with bitLength 4, byteOffset 1 and bitOffset 2, both left to right: "B2"
    // gives "10110010", dropping two bits leaves "110010", and "1100" is returned.
    if (bitOffsetLeftToRight) {
        bitOffsetString = sb.removeRange(0, bitOffset).toString()
    }else{
        bitOffsetString = sb.removeRange((sb.length - bitOffset),sb.length).toString()
    }
    if (bitOffsetLeftToRight) {
        bitOffsetString = bitOffsetString.substring(0, bitLength)
    }else{
        bitOffsetString = bitOffsetString.substring(bitOffsetString.length - bitLength,bitOffsetString.length)
    }
    return bitOffsetString
}
