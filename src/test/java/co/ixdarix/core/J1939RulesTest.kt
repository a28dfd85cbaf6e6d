/*
 * Feeds a settings JSON to J1939Interpreter and checks what `parsePgn` decodes from a single
 * 8-byte frame. A setting is used only when the PGN, alert id and settings version all match, and
 * only when its type is in the shown types. Within it, each mapping rule applies byte order, bit
 * direction, operations and bit mappings. The same settings are also turned into CanData rows,
 * both before any data arrives and from decoded results.
 */
package co.ixdarix.core

import co.ixdarix.core.data.entity.CanData
import co.ixdarix.core.data.entity.j1939.CanSetting
import co.ixdarix.core.data.entity.j1939.CanSettingInterpretation.CanSettingMessage
import co.ixdarix.core.data.entity.j1939.J1939Interpreter
import co.ixdarix.core.utils.gson
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The team's signal settings as TelemetryActivity hands them in (version 2, types [1]). */
class J1939RulesTest {
    private fun rule(name: String, mode: Int, offset: Int, bits: Int, bitoffset: Int = 0, direction: Int = 0,
                     ops: String = "[]", mapping: String = "[]", signed: Boolean = false) =
        """{"name":"$name","endianness_mode":$mode,"offset":$offset,"bitlength":$bits,"bitoffset":$bitoffset,
            "direction":$direction,"operations":$ops,"bits_mapping":$mapping,"signed":$signed,"unit":"u","telemetry":9}"""

    /**
     * Three settings share PGN 61444. The type 2 one is filtered out by `shown`. The second type 1
     * setting, alert 8, is reached only by asking for its alert id. PGN 65262 has no rules at all.
     */
    private val eec1 = """[
      {"alert_id":1,"pgn":61444,"type":2,"mappingRules":[${rule("OTHER_TYPE", 1, 0, 8)}]},
      {"alert_id":7,"pgn":61444,"type":1,"frequency":100,"priority":{"ignore":false,"value":3},
       "source_address":{"ignore":false,"value":0},"multiBytesConfig":{"bytemask":255,"value":1},"mappingRules":[
        ${rule("FMS_ENGINE_SPEED", 0, 3, 16, ops = """[{"type":"*","factor":0.125},{"type":"+"}]""")},
        ${rule("TORQUE_MODE", 1, 7, 4, mapping = """[{"interpretation":[{"binary":2,"description":"Idle"},{"binary":3,"description":"Accelerator pedal"}]}]""")},
        ${rule("TOO_LONG", 1, 7, 8, bitoffset = 4)},
        ${rule("REVERSED", 1, 7, 4, direction = 1)},
        ${rule("BIT_REVERSED", 2, 7, 8, signed = true, ops = """[{"type":"-","factor":7},{"type":"/","factor":2}]""")}]},
      {"alert_id":8,"pgn":61444,"type":1,"mappingRules":[${rule("SECOND", 3, 0, 8)}]},
      {"alert_id":9,"pgn":65262,"type":1,"mappingRules":[]}
    ]"""
    private val frame = "F3FFFF6813FFFFFF"
    /**
     * Only settings of type 1 are decoded.
     */
    private val shown = arrayOf<Int?>(1)

    @Test
    fun `mapping rules decode a frame of the first setting of the pgn that gives values`() {
        val result = J1939Interpreter(eec1, null, 2).parsePgn(61444, frame, shown)
        // OTHER_TYPE, TOO_LONG and SECOND are absent, so a rule that yields no value is left out,
        // not given a default.
        assertEquals(listOf("FMS_ENGINE_SPEED", "TORQUE_MODE", "REVERSED", "BIT_REVERSED"), result.map { it.name })
        // bytes 3-4 little-endian 0x1368 = 4968 * 0.125 rpm, whole values as Long
        assertEquals(621L, result[0].value)
        // The frequency comes from the setting, and the telemetry id comes from the rule.
        assertEquals(100, result[0].frequency)
        assertEquals(9, result[0].telemetryId)
        // the low four bits of byte 0 (0011) name the mode; reversed they read 1100
        assertEquals(3L, result[1].value)
        assertEquals(CanSettingMessage(3, "Accelerator pedal"), result[1].message)
        assertEquals(12L, result[2].value)
        // F3 bit-reversed is CF = 207, read unsigned although the rule says signed; (207 - 7) / 2
        assertEquals(100L, result[3].value)

        // an alert id keeps that alert's settings only; the bytes and bits both reversed (mode 3)
        assertEquals(listOf(207L), J1939Interpreter(eec1, 8, 2).parsePgn(61444, frame, shown).map { it.value })
        // the PGN alone picks the settings, whatever priority and source address the frame had
        assertTrue(J1939Interpreter(eec1, null, 2).parsePgn(65262, frame, shown).isEmpty())
        assertTrue(J1939Interpreter(eec1, null, 2).parsePgn(61443, frame, shown).isEmpty())
        // The same settings under version 3 give no results, so a version with no reader decodes
        // nothing.
        assertTrue(J1939Interpreter(eec1, null, 3).parsePgn(61444, frame, shown).isEmpty())
        // a payload of odd length gives no bits to any rule
        assertTrue(J1939Interpreter(eec1, null, 2).parsePgn(61444, "F3FFFF6813FFFFF", shown).isEmpty())
    }

    @Test
    fun `version 1 rules read their bytes in the order of their endianness`() {
        val settings = """[{"pgn":61444,"type":1,"mappingRules":[
            {"name":"BIG","offset":0,"bitlength":16,"endianness":true},
            {"name":"LITTLE","offset":0,"bitlength":16,"endianness":false}]}]"""
        // For "0102", big-endian reads 0x0102 = 258 and little-endian reads 0x0201 = 513.
        assertEquals(listOf(258L, 513L), J1939Interpreter(settings, null, 1).parsePgn(61444, "0102", shown).map { it.value })
    }

    @Test
    fun `can data lists are built from the settings and the interpretations`() {
        val settings = gson.fromJson(eec1, Array<CanSetting>::class.java).toList()
        val rows = CanData.canSettingsToCanDataList(settings, shown)
        // Every rule of every type 1 setting gets a row, including TOO_LONG and SECOND, which give
        // no value from the frame. FMS_ENGINE_SPEED is listed as "ENGINE SPEED".
        assertEquals(listOf("ENGINE SPEED", "TORQUE_MODE", "TOO_LONG", "REVERSED", "BIT_REVERSED", "SECOND"), rows.map { it.key })
        // A rule with no bit mapping has no message. TORQUE_MODE starts on CanSettingMessage(0,
        // "Info").
        assertEquals(listOf(null, CanSettingMessage(0, "Info")), rows.take(2).map { it.canSettingsMessage })
        // Before any data arrives, every row shows "0" with the rule's unit as its label.
        assertTrue(rows.all { it.value == "0" && it.label == "u" })

        val decoded = J1939Interpreter(eec1, null, 2).parsePgn(61444, frame, shown)
        decoded[1].value = null
        val list = CanData.canInterpretationToCanList(decoded, frame, "dev", 5L)
        assertEquals(listOf("ENGINE SPEED" to "621", "REVERSED" to "12", "BIT_REVERSED" to "100"), list.map { it.key to it.value })
        // Every row keeps the raw frame, the sending device and the CAN timestamp it was built
        // with.
        assertTrue(list.all { it.raw == frame && it.deviceSent == "dev" && it.timestampCan == 5L })

        val json = JsonParser.parseString("""{"speed":"12","on":true}""").asJsonObject
        // Entries keep the object's order, and a boolean becomes its text form.
        assertEquals(listOf("speed" to "12", "on" to "true"), CanData.fromSet(json.entrySet()).map { it.key to it.value })
        // a boxed Boolean field is a value of its own
        class Flags { val on: Boolean? = true }
        assertEquals(listOf(" on" to "true"), CanData.objectToCanList(Flags(), arrayListOf(), null).map { it.key to it.value })
    }
}
