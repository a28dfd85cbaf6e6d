package co.ixdarix.assistant

import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.TextView
import co.ixdarix.stubs.bluetooth.BluetoothPeers
import com.dd.processbutton.iml.ActionProcessButton
import io.reactivex.Scheduler
import io.reactivex.plugins.RxJavaPlugins
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The test moves the looper's clock minutes at a time, and the list scans anew every 20 s of it; the
// two scan rate limits (BluetoothApi's, by System.currentTimeMillis, instrumented here, and
// RxAndroidBle's, by the computation scheduler's now) follow that clock, as on a phone.
/** Job 10: the GSM update of a nearby device, cancelled once, then run through every stage. */
@Config(instrumentedPackages = ["co.ixdarix.core.data.api.bluetooth.BluetoothApi"])
@RunWith(RobolectricTestRunner::class)
class GsmUpdateTest {

    @Test
    fun cancelStopsTheUpdateAndTheNextRunGoesThroughEveryStage() {
        val base = System.currentTimeMillis() - SystemClock.uptimeMillis()
        RxJavaPlugins.setComputationSchedulerHandler { real ->
            object : Scheduler() {
                override fun createWorker() = real.createWorker()
                override fun now(unit: TimeUnit) = unit.convert(base + SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS)
            }
        }
        val actions = ActionsDialog()
        val app = actions.list
        val update = actions.view<ActionProcessButton>(R.id.updateGsmB)
        val status = actions.view<TextView>(R.id.gsmUpdateStatusTV)
        val firmware = { Fleet.server.state().device(ActionsDialog.ID)["firmware_id"].asInt }
        // each stage shown, with the server's firmware at that time
        val stages = ArrayList<Pair<String, Int>>()
        status.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { stages.add("$s" to firmware()) }
        })
        fun stage(id: Int) = app.getString(id)

        update.performClick()
        actions.waitFor("the wait after the reboot") { "${status.text}" == stage(R.string.gsm_stage_3) }
        assertEquals(listOf(stage(R.string.gsm_stage_1) to 53, stage(R.string.gsm_stage_2) to 73,
            stage(R.string.gsm_stage_3) to 73), stages)
        // Restarted, the device advertises for the update; a cancelled run does not connect to it.
        actions.peers.advertise(ActionsDialog.MAC, "Ixdarix_GSMUP", BluetoothPeers.nameRecord("Ixdarix_GSMUP"))
        actions.view<Button>(R.id.cancelGsmUpdateB).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals("GSM update failed: " + stage(R.string.gsp_update_cancelled), status.text.toString())
        assertEquals(true, update.isEnabled)
        assertEquals(emptyList<String>(), actions.peer.received)

        stages.clear()
        update.performClick()
        actions.waitFor("the update", stepMs = 5000, steps = 60) { "${update.text}" == stage(R.string.gsm_stage_done) }
        assertEquals(listOf(R.string.gsm_stage_1, R.string.gsm_stage_2, R.string.gsm_stage_3, R.string.gsm_stage_4,
            R.string.gsm_stage_5, R.string.note_gsm_restart_time).map(::stage), stages.map { it.first })
        assertEquals(listOf(73, 74, 74), stages.takeLast(3).map { it.second })
        assertEquals(listOf("\$START", "\$RESET", "\$ADDGSLP,1000\r\n"), actions.peer.received)
    }
}
