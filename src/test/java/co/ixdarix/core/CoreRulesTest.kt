/*
 * Pure-JVM checks of core decoding and maths helpers, with no Robolectric runner: S7 sensor
 * advertisements, candump line formatting, acceleration words, 3D axis calibration, bit helpers,
 * LiveData list helpers, scan rate limiting, and string and time helpers. Each test gives valid
 * input first, then the short, foreign or malformed inputs that must give null or be refused.
 */
package co.ixdarix.core

import co.ixdarix.assistant.utils.AssistantUtils
import co.ixdarix.core.data.api.bluetooth.BleScanHistory
import co.ixdarix.core.data.entity.Acceleration
import co.ixdarix.core.data.entity.Axises3D
import co.ixdarix.core.data.entity.CanLogger
import co.ixdarix.core.data.entity.S7DDEInterpreter.S7Data
import co.ixdarix.core.data.entity.S7DDEInterpreter.S7Mask
import co.ixdarix.core.data.entity.S7DDEInterpreter.S7Sensor
import androidx.lifecycle.MutableLiveData
import co.ixdarix.core.utils.addItem
import co.ixdarix.core.utils.changeItem
import co.ixdarix.core.utils.convertMsToHHMmSs
import co.ixdarix.core.utils.fromSignedBitstring
import co.ixdarix.core.utils.getFileNameFromPath
import co.ixdarix.core.utils.hexGetBitsFromOffset
import co.ixdarix.core.utils.hexReverseMostSignificantBit
import co.ixdarix.core.utils.toBitString
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.BitSet

class CoreRulesTest {

    @Test
    fun `S7 level sensor advertisements decode pressure, temperature and one status`() {
        // Builds one advertisement around a status mask. `len` sits where a length byte is read,
        // so a larger value claims more data than is present.
        fun raw(mask: String, len: String = "0F") = "020106${len}FFFFFFAABBCC2C0141${mask}0000"
        val data = S7Data.parseRaw(raw("00040000"))!!
        assertEquals(30.0f, data.pressure, 0.001f)
        assertEquals(25.0f, data.temperature, 0.001f)
        // A mask with exactly one known status bit set yields that status.
        assertEquals(S7Mask.LowBattery, data.mask)
        assertEquals("30.0 kPa; 25.0 °C; Status: Low Battery", S7Sensor("mac", "S7-1", data).getReadableValues())
        assertEquals(S7Mask.BleProductionMode, S7Data.parseRaw(raw("00000001"))!!.mask)
        // Two status bits set at once give no status, as the test name's "one status" requires.
        assertNull(S7Data.parseRaw(raw("00040002"))!!.mask)
        assertEquals("Serial: S7-1", S7Sensor("mac", "S7-1", null).getReadableValues())
        // short, foreign or truncated advertisements
        assertNull(S7Data.parseRaw("020106"))
        // Changing one header byte makes the data foreign, and parsing gives null.
        assertNull(S7Data.parseRaw(raw("00040000").replaceFirst("020106", "020105")))
        assertNull(S7Data.parseRaw(raw("00040000", len = "1F")))
    }

    @Test
    fun `CAN frames become candump lines`() = runBlocking {
        val logger = CanLogger()
        assertEquals("(1700000000.123000) slcan0 12345678#AABB", logger.hexToCanutilsLine(1700000000123, "017856341208AABB"))
        assertEquals("(1700000000.005000) can1 12345678#", logger.hexToCanutilsLine(1700000000005, "017856341208", "can1"))
        // 5000 ms gives 5.000000.
        assertEquals("(5.000000) slcan0 01020304#020010FFE00000", logger.hexToCanutilsLine(5000, "020010FFE00000"))
        // A frame too short to hold its identifier gives no line.
        assertNull(logger.hexToCanutilsLine(1, "0178563412"))
    }

    @Test
    fun `acceleration samples decode as two's complement words`() {
        // Each word is read as 12-bit two's complement and divided by the last argument. With 16,
        // 0x010 = 16 gives 1.0 and 0xFFE = -2 gives -0.125.
        assertEquals(Axises3D(1.0, -0.125, 0.0), Acceleration("0200100FFE0000", 0, 12, 16).axises)
        // With a divisor of 1, 0x801 reads -2047, 0x7FF reads 2047 and 0xFFF reads -1, which are
        // the ends of the 12-bit range and minus one.
        assertEquals(Axises3D(-2047.0, 2047.0, -1.0), Acceleration("02080107FF0FFF", 0, 12, 1).axises)
        // a word wider than bitSize, a foreign header, a short sample
        assertNull(Acceleration("02100000000000", 0, 12, 1).axises)
        assertNull(Acceleration("0100100FFE0000", 0, 12, 1).axises)
        assertNull(Acceleration("0200100FFE00", 0, 12, 1).axises)
    }

    @Test
    fun `axis maths for calibration`() {
        val a = Axises3D(1, 2, 3)
        // Worked: (2·6−3·5, 3·4−1·6, 1·5−2·4) = (−3, 6, −3).
        assertEquals(Axises3D(-3.0, 6.0, -3.0), a.getCrossProduct(Axises3D(4, 5, 6)))
        // 1·4 + 2·5 + 3·6 = 32.
        assertEquals(32.0, a.dotProduct(Axises3D(4, 5, 6)), 0.0)
        assertEquals(Math.PI / 2, Axises3D(1, 0, 0).getAngle(Axises3D(0, 0, 2)), 1e-9)
        // (3, 4, 0) has length 5, so its unit vector is (0.6, 0.8, 0).
        assertEquals(Axises3D(0.6, 0.8, 0.0), Axises3D(3, 4, 0).unitVector)
        assertEquals(Axises3D(3.0, 2.0, 1.0), a.filterNoise(listOf(Axises3D(5, 2, 0), Axises3D(3, 2, 0))))
        assertEquals(Axises3D(2.0, 3.0, 4.0), Axises3D.getMean(listOf(a, Axises3D(3, 4, 5))))
        // A diagonal matrix with −1 in its last entry flips only z, which shows the nine values
        // are read row by row.
        assertEquals(Axises3D(1.0, 2.0, -3.0), a.applyRotationMatrix(listOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, -1.0)))
        val y90 = a.applyRotationMatrix(Axises3D.getRotationMatrixY(Math.PI / 2))
        assertEquals(3.0, y90.x, 1e-9); assertEquals(-1.0, y90.z, 1e-9)
        // standing still along z, moving forward along x: rows uz, ux, uy
        val m = Axises3D.getCalibrationMatrix(Axises3D(1, 0, 1), Axises3D(0, 0, 1))
        // The `+ 0.0` turns any −0.0 into 0.0, because Double equality in a list tells the two
        // apart.
        assertEquals(listOf(0.0, -1.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0), m.map { it + 0.0 })
        assertEquals(Axises3D(0.0, 0.0, 9.81), Axises3D(0, 0, 9.81).applyRotationMatrix(m))
        assertEquals(Axises3D(0.0, 2.0, 0.0), Axises3D(2, 0, 0).applyRotationMatrix(m))
        // samples in m/s²: the forward one less the standing one is the forward direction
        val ms2 = Axises3D.getCalibrationMatrix(Axises3D(2, 0, 9.81), Axises3D(0, 0, 9.81))
        assertEquals(m.map { it + 0.0 }, ms2.map { Math.round(it * 1e9) / 1e9 + 0.0 })
    }

    @Test
    fun `bit helpers`() {
        // Bytes are written most significant bit first: 1 gives 00000001, and −1 (0xFF) gives all
        // ones.
        assertEquals("0000000111111111", byteArrayOf(1, -1).toBitString())
        // Bit 0 is written first, so bits 0 and 3 of width 4 give "1001".
        assertEquals("1001", BitSet().apply { set(0); set(3) }.toBitString(4))
        // A string shorter than the width has no sign bit in front, so "101" reads as a positive
        // 5.
        assertEquals(5, fromSignedBitstring("101", 4))
        assertEquals(-2, fromSignedBitstring("1110", 4))
        assertEquals(-8, fromSignedBitstring("1000", 4))
        assertNull(fromSignedBitstring("10101", 4))
        // 0x05 is 00000101; reversed that is 10100000, written in lower case as "a0".
        assertEquals("a0", "05".hexReverseMostSignificantBit())
        assertEquals("1100", "A1B2C3".hexGetBitsFromOffset(4, 1, true, 2, true))
        assertEquals("0010", "A1B2C3".hexGetBitsFromOffset(4, 1, false, 0, false))
    }

    @Test
    fun `list live data helpers leave a live data with no list alone`() {
        // No value is ever set, so both helpers see no list and must not create one.
        val empty = MutableLiveData<ArrayList<Int>>()
        empty.changeItem(1, 0)
        empty.addItem(1, 0)
        assertNull(empty.value)
    }

    @Test
    fun `scan history keeps four scans per thirty seconds`() {
        val history = BleScanHistory()
        // Worked: 40000 is exactly 30000 ms after 10000, so it still counts and makes a fifth
        // scan, which is refused. 40001 falls outside that window and is accepted. 41000 is again
        // exactly 30000 after 11000 and is refused, while 41001 is accepted.
        assertEquals(listOf(true, true, true, true), listOf(10000L, 11000L, 12000L, 13000L).map { history.addScan(it) })
        assertEquals(false, history.addScan(40000))
        assertEquals(true, history.addScan(40001))
        assertEquals(false, history.addScan(41000))
        assertEquals(true, history.addScan(41001))
    }

    @Test
    fun `addresses, times and file names`() {
        assertEquals("FF:EE:DD:CC:BB:AA", AssistantUtils.swapMacEndianness("AA:BB:CC:DD:EE:FF"))
        assertEquals("AA:BB:CC", AssistantUtils.addColonToAddress("AABBCC"))
        assertEquals("AB:C", AssistantUtils.addColonToAddress("ABC"))
        assertNull(AssistantUtils.addColonToAddress(null))
        assertEquals(true, AssistantUtils.contains("WeIxdarix-1234", "weixdarix"))
        assertEquals(false, AssistantUtils.contains(null, "x"))
        assertEquals("01:01:01", convertMsToHHMmSs(90061000))
        assertEquals("00:00:59", convertMsToHHMmSs(59999))
        assertEquals("CANLOG-1.log", getFileNameFromPath("/storage/ixdarix_docs/CANLOG-1.log"))
        // A name with no slash is returned unchanged.
        assertEquals("plain.log", getFileNameFromPath("plain.log"))
    }
}
