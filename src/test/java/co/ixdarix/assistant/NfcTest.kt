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
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Job 7: a device's NFC reader, chosen among those nearby, typed, already used, removed. */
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
    fun `a reader seen nearby or typed is saved, one used elsewhere is refused, remove clears it`() {
        val peers = BluetoothPeers.install()
        peers.advertiseNfcReader("AA:BB:CC:DD:EE:01")
        val list = openDevices("D11E05C4D5E6")
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        val row = { rows.findViewHolderForAdapterPosition(0)!!.itemView }
        val nfcText = { row().findViewById<TextView>(R.id.nfc_mac_tv).text.toString() }
        assertEquals(list.getString(R.string.no_nfc_assigned), nfcText())
        // The scan loop starts after 1 s; the reader's advertisements reach it from other threads.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50) }

        // The reader's address comes with its bytes swapped, as the device stores it.
        val chosen = openDialog(row)
        val readers = chosen.findViewById<ListView>(R.id.nfcs_lv)!!
        assertEquals(1, readers.adapter.count)
        readers.measure(0, 0); readers.layout(0, 0, 1000, 1000)
        readers.getChildAt(0).findViewById<Button>(R.id.setMacBItem).performClick()
        waitUntil { nfcText() == "01:EE:DD:CC:BB:AA" }
        assertEquals("01:EE:DD:CC:BB:AA", Fleet.server.state().device(1002).get("nfc_mac_address").asString)

        val typed = openDialog(row)
        typed.findViewById<EditText>(R.id.new_nfc_et)!!.setText("66:55:44:33:22:11")
        typed.findViewById<Button>(R.id.setMacB)!!.performClick()
        val refused = list.getString(R.string.error_nfc_already_used)
        waitUntil { refused in texts(list.window.decorView) }
        assertEquals("01:EE:DD:CC:BB:AA", nfcText())

        openDialog(row).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitUntil { nfcText() == "" }
        assertNull(Fleet.server.state().device(1002).get("nfc_mac_address")?.takeUnless { it.isJsonNull })
    }
}
