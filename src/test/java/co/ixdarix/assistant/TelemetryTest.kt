package co.ixdarix.assistant

import android.content.ClipboardManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import co.ixdarix.assistant.ui.bluetooth.TelemetryActivity
import co.ixdarix.core.data.entity.CanData
import co.ixdarix.core.data.repository.AccelerationSharedPrefs
import co.ixdarix.core.data.repository.IxdarixSharedPrefsImpl
import co.ixdarix.stubs.bluetooth.BluetoothPeer
import co.ixdarix.stubs.bluetooth.BluetoothPeers
import com.github.mikephil.charting.charts.BubbleChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 11: telemetry of a device, opened from its row in the device list. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {

    private val mac = "F0:E1:D2:C3:B4:A5"

    @Test
    fun telemetryShowsNamedValuesGraphAccelerationAndCalibrates() {
        val app = RuntimeEnvironment.getApplication()
        val peers = BluetoothPeers.install()
        IxdarixSharedPrefsImpl.setLocale(app, "fr")
        val list = openDevices("F0E1D2C3B4A5")
        waitUntil { list.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0) != null }
        list.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.telemetryTV).performClick()
        val telemetry = Robolectric.buildActivity(TelemetryActivity::class.java,
            shadowOf(list).nextStartedActivity).setup().get()

        // Rows from the device's settings (type 1 rules), named by the team's signals in French.
        val table = telemetry.findViewById<ListView>(R.id.candataListView)
        val rows = { (0 until table.adapter.count - 1).map { table.adapter.getItem(it + 1) as CanData } }
        val row = { name: String -> rows().first { (it.displayName ?: it.key) == name } }
        waitUntil { rows().size == 5 }
        assertEquals("km/h", row("Vitesse du véhicule").label)
        assertEquals("°C", row("Température du liquide de refroidissement").label)

        // The device is not there: the retries run out (4 tries of 7 s), and a tap retries.
        val status = telemetry.findViewById<TextView>(R.id.statusTV)
        waitUntil(40000) { status.text.startsWith("Could not connect") }
        val peer = peers.advertiseDevice(mac)
        status.performClick()
        waitUntil { peer.isNotifying }
        val connectedAt = System.currentTimeMillis()
        assertEquals("Connected", status.text.toString())

        // EEC1 (PGN F004) at 1500 then 1520 rpm: one row, updated in place; a tap graphs the row.
        peer.send("0100 04F0 0000 FFFFFFE02EFFFFFF") { row("Régime moteur").value == "1500" }
        table.performItemClick(null, 1 + rows().indexOf(row("Régime moteur")), 0)
        assertEquals(View.VISIBLE, telemetry.findViewById<View>(R.id.graphLL).visibility)
        peer.send("0100 04F0 0000 FFFFFF802FFFFFFF") { telemetry.mCanSeries.highestValueY == 1520.0 }
        assertEquals("1520", row("Régime moteur").value)
        assertEquals(5, rows().size)

        // Acceleration (16 bits, 16384 a g for hardware 7): x 0.25 g, y -0.125 g, z 1 g.
        val point = telemetry.findViewById<BubbleChart>(R.id.chart).bubbleData!!.getDataSetByLabel("Vehicle", true)!!
            .getEntryForIndex(0)
        peer.send("02 1000 F800 4000") { point.x == 0.25f && point.y == -0.125f }

        // Manual calibration: standing on gravity (z), then forward along x; then forward is up.
        telemetry.findViewById<Button>(R.id.calibrationManualB).performClick()
        waitUntil { telemetry.supportFragmentManager.findFragmentByTag("startCoachingTag") != null }
        val dialog = (telemetry.supportFragmentManager.findFragmentByTag("startCoachingTag") as DialogFragment).dialog!!
        dialog.findViewById<CheckBox>(R.id.vehicleStoppedCB).performClick()
        peer.send("02 0000 0000 4000", forMs = 2000)
        val calibrate = dialog.findViewById<Button>(R.id.calibrateB)
        calibrate.touch(MotionEvent.ACTION_DOWN)
        peer.send("02 1000 0000 4000", forMs = 400)
        calibrate.touch(MotionEvent.ACTION_UP)
        peer.send("02 1000 0000 4000") { point.y == 0.25f }
        assertEquals(0f, point.x, 1e-6f)

        // Another device stored with no matrix is left out of the export.
        AccelerationSharedPrefs.saveDeviceAcceleration(app, "00:00:00:00:00:2F", null)
        shadowOf(telemetry).clickMenuItem(R.id.exportAcceleration)
        val clip = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("[DeviceBT: F0E1D2C3B4A5, Matrix: [0.0, -1.0, 0.0, 1.0"))
        // A cancelled touch ends a calibration as a release does.
        calibrate.touch(MotionEvent.ACTION_DOWN)
        calibrate.touch(MotionEvent.ACTION_CANCEL)
        assertEquals(app.getString(co.ixdarix.core.R.string.calibrate_again), calibrate.text.toString())

        // The connection outlives the 7 s limit on connecting.
        waitUntil { System.currentTimeMillis() - connectedAt > 8000 }
        peer.send("0100 04F0 0000 FFFFFFE02EFFFFFF") { row("Régime moteur").value == "1500" }
    }

    /** Has the device send [hex] every 50 ms until [done] (at most 15 s), or for [forMs]. */
    private fun BluetoothPeer.send(hex: String, forMs: Long = 0, done: () -> Boolean = { false }) {
        val start = System.currentTimeMillis()
        while (!done()) {
            val took = System.currentTimeMillis() - start
            if (forMs > 0 && took > forMs) return
            check(took < 15000) { "no effect of $hex" }
            notifyHex(hex)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun View.touch(action: Int) {
        val now = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0))
    }
}
