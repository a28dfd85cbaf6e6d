package co.ixdarix.core

import co.ixdarix.assistant.utils.AssistantSharedPresImpl
import co.ixdarix.core.data.entity.OauthCodes
import co.ixdarix.core.data.repository.AccelerationSharedPrefs
import co.ixdarix.core.data.repository.IxdarixSharedPrefsImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {

    @Test
    fun `preferences keep what the jobs store and fall back to their defaults`() {
        val app = RuntimeEnvironment.getApplication()
        val acc = AccelerationSharedPrefs
        assertEquals(listOf(1024, 12, 30), listOf(acc.getAccelerationDivision(app), acc.getAccelerationBitsize(app), acc.getAccelerationAngle(app)))
        assertEquals(1024, acc.getAccelerationDivision(null))
        acc.setAccelerationDiv(app, 256); acc.setAccelerationBitsize(app, 16); acc.setAccelerationAngle(app, 45)
        acc.setAccelerationInversionX(app, true)
        assertEquals(listOf(256, 16, 45), listOf(acc.getAccelerationDivision(app), acc.getAccelerationBitsize(app), acc.getAccelerationAngle(app)))
        assertEquals(true to false, acc.getAccelerationInversionX(app) to acc.getAccelerationInversionY(app))
        // calibrations by device: a matrix per MAC, a missing one is null
        acc.saveDeviceAcceleration(app, "AA:BB", listOf(1.0, 0.5))
        acc.saveDeviceAcceleration(app, "CC:DD", listOf(-1.0))
        assertEquals(listOf(1.0, 0.5), acc.getDeviceAcceleration(app, "AA:BB"))
        assertNull(acc.getDeviceAcceleration(app, "EE:FF"))
        assertEquals(setOf("AA:BB" to listOf(1.0, 0.5), "CC:DD" to listOf(-1.0)), acc.getAllDeviceAccelerations(app).toSet())

        // the session: token, OAuth codes of the PKCE login
        val prefs = IxdarixSharedPrefsImpl
        prefs.setAccessToken(app, "t0k")
        assertEquals("t0k", prefs.getAccessToken(app))
        prefs.setAccessToken(app, null)
        assertEquals("", prefs.getAccessToken(app))
        val codes = OauthCodes("challenge-456", "verifier-123", "code-789")
        prefs.setOAuthCodes(app, codes)
        assertEquals(codes, prefs.getOAuthCodes(app))
        prefs.setOAuthCodes(app, null)
        assertNull(prefs.getOAuthCodes(app))

        // level sensors are named by the next index of their vehicle
        val sensors = AssistantSharedPresImpl
        assertEquals("Level Sensor 1", sensors.getNextSensorNameForVehicle(app, 5))
        sensors.saveNexSensorIndexForVehicle(app, 5)
        sensors.saveNexSensorIndexForVehicle(app, 5)
        sensors.saveNexSensorIndexForVehicle(app, 7)
        assertEquals("Level Sensor 3", sensors.getNextSensorNameForVehicle(app, 5))
        assertEquals("Level Sensor 2", sensors.getNextSensorNameForVehicle(app, 7))
        assertEquals("Level Sensor 1", sensors.getNextSensorNameForVehicle(app, 8))
    }
}
