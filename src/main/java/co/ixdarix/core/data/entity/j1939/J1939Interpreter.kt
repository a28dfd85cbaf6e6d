/*
 * Decodes hex-encoded J1939 parameter group payloads into named, scaled values, using mapping
 * rules loaded from a JSON settings array. The constructor parses the settings with Gson and, when
 * an alert id is given, keeps only that alert's settings that have rules. parsePgn then picks
 * settings by PGN and type and dispatches on version to one of two decoders. Version 2 reorders
 * the hex by an endianness mode, cuts the signal counting the byte offset from the right, scales
 * it and matches it whole against bit mappings. Version 1 slices bytes counting the offset from
 * the left, builds a bitstring through a BitSet and adds a not-available flag.
 */
package co.ixdarix.core.data.entity.j1939

import at.favre.lib.bytes.Bytes

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.BitSet
import kotlin.math.ceil
import kotlin.math.floor

/**
 * version selects the decoder in parsePgn: 1 or 2. Any other value makes every parse return an
 * empty list.
 */
class J1939Interpreter(
    settingJson: String,
    private val alertId: Int? = null,
    private val version: Int
) {
    private val gson = GsonBuilder().setPrettyPrinting().serializeNulls().create()
    /**
     * Null only until init runs. With an alertId it holds only settings whose alert_id equals it
     * and whose mappingRules are non-empty.
     */
    private var settingList: ArrayList<CanSetting>? = null

    init {
        settingList = gson.fromJson(
            settingJson,
            object : TypeToken<ArrayList<CanSetting>>() {}.type
        )

        // Without an alertId nothing is filtered, so settings with empty rules stay; parsePgn
        // skips them anyway.
        alertId?.let { id ->
            settingList = settingList!!.filter { it.alert_id == id && !it.mappingRules.isNullOrEmpty() }
                .toCollection(ArrayList())
        }
    }

    /**
     * Returns the interpretations of the first setting, in JSON order, that matches pgn, has a
     * type in onlyTypes and yields at least one entry. A matching setting that yields nothing
     * falls through to the next. A null type matches only if onlyTypes holds null.
     */
    fun parsePgn(
        pgn: Int,
        pgnContent: String,
        onlyTypes: Array<Int?>
    ): ArrayList<CanSettingInterpretation> {

        if (settingList.isNullOrEmpty()) {
            return arrayListOf()
        }

        settingList!!.forEach  { setting ->

            if (setting.pgn == pgn && onlyTypes.contains(setting.type) && !setting.mappingRules.isNullOrEmpty()) {
                val interpretation: ArrayList<CanSettingInterpretation> = when(version) {
                    1 -> getInterpretationsV1(pgnContent, setting)
                    2 -> getInterpretationsV2(pgnContent, setting)
                    else -> arrayListOf()
                }

                if (!interpretation.isNullOrEmpty()) {
                    // This non-local return inside forEach leaves parsePgn at once, so later
                    // matching settings are never decoded.
                    return interpretation
                }

            }

        }

        return arrayListOf()
    }


    /**
     * Each non-null rule adds at most one entry, in rule order, and na is always false here. A
     * rule whose bits come back null is skipped. A rule that throws while scaling or mapping is
     * printed and skipped, and the other rules still run.
     */
    private fun getInterpretationsV2(pgnContent: String, alertRule: CanSetting): ArrayList<CanSettingInterpretation> {
        val result = arrayListOf<CanSettingInterpretation>()

        alertRule.mappingRules!!.filterNotNull().forEach { rule ->
            val bitstring = getSignalBits(rule, pgnContent)

            bitstring?.let {
                try {
                    val value = getValue_v2(rule, it)
                    val description = getMapping_v2(rule.bits_mapping, it)

                    result.add(
                        CanSettingInterpretation(
                            message = description,
                            name = rule.name,
                            na = false,
                            unit = rule.unit,
                            value = value,
                            frequency = alertRule.frequency,
                            telemetryId = rule.telemetry,
                            telemetryIdIsGlobal = rule.global
                        )
                    )
                } catch (e: Exception) {
                    println("Error calculating: "+ e.message + ", " + e.stackTraceToString())
                }
            }
        }

        return result
    }

    /**
     * Returns the signal as a string of '0' and '1' chars. It returns null for an unknown
     * endianness_mode, for empty or odd-length hex, or when anything throws, such as a null
     * offset, bitlength, bitoffset or direction, or an offset past the data.
     */
    private fun getSignalBits(rule: MappingRule, fullHexContent: String) : String? {
        try {

            var reversed: String? = when (rule.endianness_mode) {
                // Mode 0 reverses the byte order by reading hex pairs from the end, so 0A1B2C
                // becomes 2C1B0A.
                0 -> {
                    if (fullHexContent.isNotEmpty() && fullHexContent.length % 2 == 0) {
                        var completed: String = ""
                        for (pair_idx in 0..< (fullHexContent.length / 2)) {
                            val hexPair: String = fullHexContent.substring(
                                startIndex = fullHexContent.length - (pair_idx+1)*2,
                                endIndex = (fullHexContent.length - (pair_idx+1)*2)+2
                            )
                            completed += hexPair
                        }

                        completed
                    } else {
                        null
                    }
                }
                // Mode 1 keeps the hex as given; its length is checked only by the cut below.
                1 -> {
                    fullHexContent
                }
                // Mode 2 keeps the byte order but mirrors the bits inside each byte: 01 is
                // 00000001, mirrored 10000000, giving 80.
                2 -> {
                    if (fullHexContent.isNotEmpty() && fullHexContent.length % 2 == 0) {
                        var completed: String = ""
                        for (pair_idx in 0..< (fullHexContent.length / 2)) {
                            val pair: String = fullHexContent.substring(
                                startIndex = pair_idx*2,
                                endIndex = (pair_idx*2)+2
                            )
                            // toString(2) drops leading zeros, so the loop pads to eight bits
                            // before mirroring. Without the padding, 01 would mirror to 1 instead
                            // of 80.
                            val hexAsBits = pair.toUByte(16).toString(2)
                            val bitsAsHex = StringBuilder(hexAsBits).apply {
                                for (zeros in 0..<(8-hexAsBits.length)) {
                                    insert(0, '0')
                                }
                            }.reversed().toString().toUByte(2).toString(16).padStart(2, '0')

                            completed += bitsAsHex
                        }

                        completed

                    } else null
                }
                // Mode 3 does both, bytes first and then bits: 0102 becomes 0201 and then 4080.
                3 -> {
                    val invert: String? = if (fullHexContent.isNotEmpty() && fullHexContent.length % 2 == 0) {
                        var completed = ""
                        for (pair_idx in 0..< (fullHexContent.length / 2)) {
                            val hexPair: String = fullHexContent.substring(
                                startIndex = fullHexContent.length - (pair_idx+1)*2,
                                endIndex = (fullHexContent.length - (pair_idx+1)*2)+2
                            )
                            completed += hexPair
                        }

                        completed
                    } else {
                        null
                    }

                    if (invert == null || invert.isEmpty() || invert.length % 2 != 0) {
                        null
                    } else {
                        var completed = ""
                        for (pair_idx in 0..< (invert.length / 2)) {
                            val pair: String = invert.substring(
                                startIndex = pair_idx*2,
                                endIndex = (pair_idx*2)+2
                            )
                            val hexAsBits = pair.toUByte(16).toString(2)
                            val bitsAsHex = StringBuilder(hexAsBits).apply {
                                for (zeros in 0..<(8-hexAsBits.length)) {
                                    insert(0, '0')
                                }
                            }.reversed().toString().toUByte(2).toString(16).padStart(2, '0')

                            completed += bitsAsHex
                        }

                        completed
                    }
                }
                else -> null
            }

            // Example: hex 0A1B2C3D with offset 1, bitlength 12 and bitoffset 2. The last byte 3D
            // is dropped and the two bytes 1B2C are kept. Their two lowest bits are removed, and
            // the low 12 of the remaining 14 bits, 011011001011, form the signal, value 1739.
            reversed?.let {
                val length_bits: Int = rule.bitlength!!
                val offset: Int = rule.offset!!                     // byte offset counted from the right end
                val bit_offset: Int = rule.bitoffset!!              // how many bits will stay to the right, to be removed after

                var signal_bits: String? = null

                if (it.isNotEmpty() && it.length % 2 == 0) {

                    val pre_offset_bits = StringBuilder(it).removeRange(
                        startIndex = it.length - offset*2,
                        endIndex = it.length
                    ).toString()

                    // The window is ceil(bitlength/8) bytes, so bitoffset plus bitlength must fit
                    // in it. When they do not, the second removeRange gets a negative end and
                    // throws, and the catch turns that into null.
                    val message_nbytes = ceil(length_bits/8.0).toInt()
                    val usable_bits = pre_offset_bits.substring(pre_offset_bits.length-message_nbytes*2, pre_offset_bits.length)

                    var final = ""
                    // Bytes are converted right to left and each is prepended, so the result keeps
                    // the left-to-right order of usable_bits, with every byte as eight padded
                    // bits.
                    for (iter in 0..<message_nbytes) {

                        val hex_pair: String = usable_bits.substring(usable_bits.length - (iter+1)*2, usable_bits.length - (iter)*2)
                        val hex_as_bit: StringBuilder = StringBuilder(hex_pair.toUByte(16).toString(2)).apply {
                            for (iter in 0..<(8-this.length)) {
                                insert(0, '0')
                            }
                        }
                        final = hex_as_bit.append(final).toString()
                    }

                    // The first removeRange drops the bitoffset lowest bits. The second keeps only
                    // the low length_bits of what is left.
                    val removed_bit_offset = StringBuilder(final).removeRange(
                        startIndex = final.length - bit_offset,
                        endIndex = final.length
                    ).toString()

                    val removed_bit_offset_length = StringBuilder(removed_bit_offset)
                        .removeRange(0, removed_bit_offset.length - length_bits)
                        .toString()

                    signal_bits = removed_bit_offset_length
                }

                // Direction 1 mirrors the whole signal after the cut, so the value and the mapping
                // match read it lowest bit first. A null signal stays null either way.
                when(rule.direction!!) {
                    1 -> {
                        reversed = signal_bits?.reversed()
                    }
                    else -> {
                        reversed = signal_bits
                    }
                }
            }

            return reversed

        } catch (e: Exception) {
            println("Signal bits extraction: ${e.message}")
            println(e.stackTraceToString())
            return null
        }

    }

    /**
     * Reads the bitstring as an unsigned binary number, then applies operations in list order. For
     * 1739, * 0.5 then - 40 gives 829.5, while the reverse order gives 849.5. Null entries or
     * types are skipped, unknown types change nothing, and a missing factor leaves the value
     * unchanged.
     */
    private fun getValue_v2(rule: MappingRule, bitstring: String) : Number {


        var value: Double = BigInteger(bitstring, 2).toDouble()

        rule.operations?.forEach {
            it?.type?:return@forEach
            when(it.type) {
                "*" -> value *= it.factor?:1.0
                "/" -> value /= it.factor?:1.0
                "+" -> value += it.factor?:0.0
                "-" -> value -= it.factor?:0.0
            }
        }

        // A whole result comes back as Long, so callers see 1739 rather than 1739.0; other results
        // stay Double.
        return if (floor(value) == value) value.toLong() else value
    }

    /**
     * Compares the whole signal, not a slice, with every interpretation of every mapping in order,
     * and the first equal binary wins. A mapping's start and length are not read here. toInt(2)
     * throws on an empty string or a value above Int.MAX_VALUE, which drops the whole rule in
     * getInterpretationsV2.
     */
    private fun getMapping_v2(
        mappings: List<BitsMapping?>?,
        bitstring: String
    ): CanSettingInterpretation.CanSettingMessage? {

        if (mappings.isNullOrEmpty()) {
            return null
        }

        val value = bitstring.toInt(2)

        mappings.filterNotNull().forEach { mapping ->
            mapping.interpretation?.filterNotNull()?.forEach {
                if (it.binary == null) {
                    return@forEach
                }

                if (value == it.binary) {
                    return CanSettingInterpretation.CanSettingMessage(
                        binary = it.binary,
                        description = it.description
                    )
                }
            }
        }

        return null
    }

    /**
     * The payload is parsed once and shared by all rules, each slicing its own bytes. A hex string
     * that Bytes.parseHex rejects gives an empty list, so parsePgn moves on to the next setting.
     */
    private fun getInterpretationsV1(pgnContent: String, alertRule: CanSetting): ArrayList<CanSettingInterpretation> {
        val result = arrayListOf<CanSettingInterpretation>()

        val content = try {
            Bytes.parseHex(pgnContent).array()
        } catch (e: Exception) {
            tagln("exception getting content, ${e.message}")
            e.printStackTrace()
            return arrayListOf()
        }

        alertRule.mappingRules!!.filterNotNull().forEach { rule ->
            val block = Bytes.from(content)
            // A null block means the slice failed, and the rule adds no entry.
            val currBlock = asEndiannedValueBytes(block, rule)
            currBlock?.let {
                try {
                    val value = getValue_v1(rule, it)
                    val description = getMapping_v1(rule, it)
                    // na is taken from the raw bits before any operation, so scaling never changes
                    // it.
                    val na = getNA(rule, it)

                    result.add(
                        CanSettingInterpretation(
                            message = description,
                            name = rule.name,
                            na = na,
                            unit = rule.unit,
                            value = value,
                            frequency = alertRule.frequency,
                            telemetryId = rule.telemetry,
                            telemetryIdIsGlobal = rule.global
                        )
                    )
                }catch (e: Exception) {
                    println("Error calculating: " + e.message + ", " + e.stackTraceToString())
                }

            }
        }

        return result


    }

    /**
     * tag and tagln have empty bodies, but callers still build their argument strings.
     */
    private fun tag(msg:String = "") {
    }

    private fun tagln(msg:String) {
    }
    /**
     * Slices ceil(bitlength/8) bytes starting at offset counted from the left, unlike
     * getSignalBits, which counts from the right. For 0A1B2C3D with offset 1 and bitlength 12, the
     * slice is 1B2C. A null rule, or a slice past the end, gives null.
     */
    private fun asEndiannedValueBytes(alertBlock:Bytes, rule:MappingRule?) : Bytes? {
        if (rule == null) {
            return null
        }

        val message = arrayListOf<Byte>()
        alertBlock.array().forEachIndexed { _, byte ->
            message.add(byte)
        }

        val relevant_bytes: Bytes = try{
            // The string for tag is still built, so a null offset or bitlength throws here, inside
            // the try, and the method returns null.
            tag(" ${rule.offset!!}, ${rule.offset!! + ceil(rule.bitlength!!/8.0).toInt()} ")

            Bytes.from(
                message.subList(
                    rule.offset!!,
                    rule.offset!! + ceil(rule.bitlength!!/8.0).toInt()
                )
            )
        }catch (e:Exception){
            tagln("requires shift ${e.message}")
            return null
        }

        // For the slice 1B2C with bitlength 12, big-endian reads 0x1B2C and yields 0xB2C, 2860.
        // Little-endian reads 0x2C1B and yields 0xC1B, 3099.
        val relevant_byte_buffer = ByteBuffer.wrap(relevant_bytes.array()).apply {
            // Only an explicit false selects little-endian. True or null keeps the ByteBuffer
            // default, big-endian.
            if (rule.endianness == false) {
                order(ByteOrder.LITTLE_ENDIAN)
            }
        }

        // The bit string of getValue_v1 puts the first byte lowest (little-endian), and the order
        // alone moves no byte: big-endian bytes are reversed so that their first byte is highest.
        return Bytes.from(relevant_byte_buffer).let { if (it.byteOrder() == ByteOrder.BIG_ENDIAN) it.reverse() else it }
    }


    /**
     * Builds a bitstring of the whole block, takes its low bitlength chars and scales them with
     * the same operations as getValue_v2.
     */
    private fun getValue_v1(rule: MappingRule, currBlock: Bytes) : Number? {
        val bits: BitSet = currBlock.toBitSet()
        val size = currBlock.length()*8
        val zeros = StringBuilder("").apply {
            for (iter in 0..<size){
                append("0")
            }
        }

        // An empty BitSet prints as {}, which would not parse to ints, so the all-zero string is
        // used directly.
        var blockBits = if(bits.length()==0) {
            zeros.toString()
        } else {
            val bitsString:String = bits.toString()
            val bitsIndex = bitsString
                .replace("{", "")
                .replace("}", "")
                .split(", ")
                .map { it.toInt() }
                .toCollection(ArrayList<Int>())

            bitsIndex.forEach {
                // Bit index i goes to char size-i-1, so bit 0, the lowest bit of the first byte,
                // becomes the last char.
                zeros.setCharAt(size-it-1,'1')
            }
            zeros.toString()
        }

        // start is 1-based. Since the block is ceil(bitlength/8) bytes, start is at least 1: for
        // example, 12 bits in 2 bytes gives start 5 and chars 5 through 16.
        val start = currBlock.length()*8 - rule.bitlength!! + 1
        var castValue = rule.bitlength?.let {
            blockBits.substring(start-1, start+it-1)
        }


        castValue?.let {
            var value: Double = BigInteger(it, 2).toDouble()

            rule.operations?.forEach { operation ->
                operation?.type?:return@forEach
                when(operation.type) {
                    "*" -> value *= operation.factor?:1.0
                    "/" -> value /= operation.factor?:1.0
                    "+" -> value += operation.factor?:0.0
                    "-" -> value -= operation.factor?:0.0
                }
            }

            return if (floor(value) == value) value.toLong() else value
        }

        return null
    }

    /**
     * Returns null when bits_mapping is null or empty, or when no interpretation matches.
     */
    private fun getMapping_v1(rule: MappingRule, currBlock: Bytes):CanSettingInterpretation.CanSettingMessage? {
        tagln("getMapping bits:${currBlock.toBitSet()}")

        if (rule.bits_mapping.isNullOrEmpty()){
            return null
        }

        val bits: BitSet = currBlock.toBitSet()
        val size = currBlock.length()*8
        val zeros = StringBuilder("").apply {
            for (iter in 0..<size){
                append("0")
            }
        }

        var blockBits = if(bits.length()==0) {
            zeros.toString()
        } else {
            val bitsString:String = bits.toString()
            val bitsIndex = bitsString
                .replace("{", "")
                .replace("}", "")
                .split(", ")
                .map { it.toInt() }
                .toCollection(ArrayList<Int>())

            bitsIndex.forEach {
                zeros.setCharAt(size-it-1,'1')
            }
            zeros.toString()
        }

        // same bitstring as in getValue_v1, but matched against each of rule.bits_mapping
        var mappingResult:CanSettingInterpretation.CanSettingMessage? = null
        // Mapping start is 1-based into blockBits, the whole block's bitstring, not the signal. For
        // example, start 3 with length 2 takes chars 3 and 4. A match only leaves the current
        // mapping, and later mappings still run, so the last mapping with a match wins, unlike v2
        // where the first wins.
        rule.bits_mapping!!.forEach { mapping ->
            val mappingStart = mapping?.start
            val mappingLength = mapping?.length
            var mappingBits:String? = null

            // A mapping without a start or length is skipped. A range past the block throws, and
            // getInterpretationsV1 then drops the whole rule, value included.
            if ((mappingStart!=null)&&(mappingLength!=null)) {
                mappingBits = blockBits.substring(
                    startIndex = mappingStart-1,
                    endIndex = mappingStart+mappingLength-1
                )
            }

            mappingBits?.let{

                if (!it.isNullOrBlank()){
                    // As in v2, toInt(2) throws for slices whose value exceeds Int.MAX_VALUE.
                    val decimal = it.toInt(2)
                    tag("mappingBits: $mappingBits, ")
                    mapping?.interpretation?.filterNotNull()?.forEach {interpretation ->
                        if (interpretation.binary==decimal){
                            mappingResult = CanSettingInterpretation.CanSettingMessage(
                                binary = decimal,
                                description = interpretation.description
                            )
                            return@let
                        }
                    }
                }
            }

        }

        return mappingResult
    }

    /**
     * Used as the not-available flag in v1 only. With bitlength 8, a raw byte FF counts as not
     * available whatever the operations would make of it.
     */
    private fun getNA(rule: MappingRule, currBlock: Bytes) : Boolean {
        // same bitstring as in getValue_v1, true if every one of the bitlength bits is set
        val naValue = StringBuilder("").apply {
            for (iter_na in 0..<rule.bitlength!!){
                this.append("1")
            }
        }

        val bits: BitSet = currBlock.toBitSet()
        val size = currBlock.length()*8
        val zeros = StringBuilder("").apply {
            for (iter in 0..<size){
                append("0")
            }
        }

        var blockBits = if(bits.length()==0) {
            zeros.toString()
        } else {
            val bitsString:String = bits.toString()
            val bitsIndex = bitsString
                .replace("{", "")
                .replace("}", "")
                .split(", ")
                .map { it.toInt() }
                .toCollection(ArrayList<Int>())

            bitsIndex.forEach {
                zeros.setCharAt(size-it-1,'1')
            }
            zeros.toString()
        }

        val start = currBlock.length()*8 - rule.bitlength!! + 1
        var castValue = rule.bitlength?.let {
            blockBits.substring(start-1, start+it-1)
        }

        // Both strings are bitlength chars long, since each is built from it, so the check is a
        // plain equality of the low bits with all ones.
        return naValue.toString()==castValue
    }

}
