package co.ixdarix.assistant

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.ixdarix.stubs.bluetooth.BluetoothPeers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Job 7: a device's NFC reader, chosen among those nearby, typed, already used, removed. */
// a screen that shows the three rows of the list
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner::class)
class NfcTest {

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun openDialog(row: () -> View): AlertDialog {
        row().findViewById<TextView>(R.id.nfc_mac_tv).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun `a reader seen nearby or typed is saved on the dialog's device, one used elsewhere is refused, remove clears it`() {
        val peers = BluetoothPeers.install()
        peers.advertiseNfcReader("AA:BB:CC:DD:EE:01")
        val list = openDevices("-00")
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        val row = { position: Int -> rows.findViewHolderForAdapterPosition(position)!!.itemView }
        val nfcText = { row(1).findViewById<TextView>(R.id.nfc_mac_tv).text.toString() }
        assertEquals(list.getString(R.string.no_nfc_assigned), nfcText())
        // The scan loop starts after 1 s; the reader's advertisements reach it from other threads.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50) }

        // Row 3's dialog: a typed MAC that device 1001 has is refused and closes the dialog.
        val typed = openDialog { row(2) }
        typed.findViewById<EditText>(R.id.new_nfc_et)!!.setText("66:55:44:33:22:11")
        typed.findViewById<Button>(R.id.setMacB)!!.performClick()
        val refused = list.getString(R.string.error_nfc_already_used)
        waitUntil { refused in texts(list.window.decorView) }

        // Row 2's dialog: a second reader comes near and is listed there; its own Set saves it,
        // with its bytes swapped as the device stores it, on row 2's device.
        val chosen = openDialog { row(1) }
        val readers = chosen.findViewById<ListView>(R.id.nfcs_lv)!!
        assertEquals(1, readers.adapter.count)
        peers.advertiseNfcReader("AA:BB:CC:DD:EE:02")
        waitUntil(stepMs = 200) { readers.adapter.count == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        readers.measure(0, 0); readers.layout(0, 0, 1000, 1000)
        readers.getChildAt(1).findViewById<Button>(R.id.setMacBItem).performClick()
        waitUntil { nfcText() == "02:EE:DD:CC:BB:AA" }
        assertEquals("02:EE:DD:CC:BB:AA", Fleet.server.state().device(1002).get("nfc_mac_address").asString)
        assertNull(Fleet.server.state().device(1003).get("nfc_mac_address")?.takeUnless { it.isJsonNull })

        openDialog { row(1) }.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitUntil { nfcText() == list.getString(R.string.no_nfc_assigned) }
        assertNull(Fleet.server.state().device(1002).get("nfc_mac_address")?.takeUnless { it.isJsonNull })
    }
}
