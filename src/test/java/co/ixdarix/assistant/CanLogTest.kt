package co.ixdarix.assistant

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import co.ixdarix.assistant.bluetooth.LoggerService
import co.ixdarix.stubs.bluetooth.BluetoothPeer
import com.dd.processbutton.iml.ActionProcessButton
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 10: CAN logging of a nearby device into a file, stopped, then offered for sharing. */
@RunWith(RobolectricTestRunner::class)
class CanLogTest {

    @Test
    fun framesOfTheDeviceGoIntoTheLogFileAndStoppingOffersItToShare() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric starts and binds no service by itself: this one is started with the intent
        // the dialog starts it with.
        val logger = Robolectric.buildService(LoggerService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LoggerService::class.java), logger.get().onBind(null))
        val actions = ActionsDialog()
        actions.peer.stream(listOf("01 78563412 02 AABB", "01 00F1FE18 08 0102030405060708").map(BluetoothPeer::hexToBytes))
        val lines = listOf("12345678#AABB", "18FEF100#0102030405060708")

        val log = actions.view<ActionProcessButton>(R.id.logCanUtils)
        log.performClick()
        var started: Intent? = null
        actions.waitFor("the logger started") {
            started = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == LoggerService::class.java.name }
            started != null
        }
        val file = File(started!!.getStringExtra("filename")!!)
        logger.withIntent(started).startCommand(0, 1)
        assertEquals("Writing to $file", log.text.toString())
        // Logging lasts as long as the user lets it: here over 8 s of real time, past the 7 s
        // within which BtDevice waits for the connection.
        val begun = System.currentTimeMillis()
        actions.waitFor("the notifications", stepMs = 100) { actions.peer.isNotifying }
        while (System.currentTimeMillis() < begun + 8000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }

        log.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.log_can_data), log.text.toString())
        val written = file.readLines().filter { it.isNotEmpty() }
        assertTrue(written.toString(), written.all { Regex("\\(\\d{10}\\.\\d{6}\\) slcan0 [0-9A-F]{8}#[0-9A-F]+").matches(it) })
        assertTrue(written.map { it.substringAfter("slcan0 ") }.containsAll(lines))
        val last = written.maxOf { it.substring(1, 15).toDouble() * 1000 }
        assertTrue("last frame at ${last - begun} ms", last > begun + 7500)
        assertEquals(View.VISIBLE, actions.list.findViewById<View>(R.id.shareLL).visibility)
        assertEquals(app.getString(R.string.share_log_file, file.name, file.length()),
            actions.list.findViewById<Button>(R.id.shareB).text.toString())

        // Restarted by the system after it was killed, the sticky service gets no intent.
        (Robolectric.buildService(LoggerService::class.java).create().get() as Service).onStartCommand(null, 0, 0)
    }
}
