/*
 * Opens the device list through devicesController, which searches a serial in Find and builds
 * DevicesActivity from the intent Find starts, while BluetoothPeers stands in for the scan. The
 * test reads row 0 through lambdas that look up the view holder on every call, then checks the
 * row's texts, the in-range state as advertising starts and stops, a swipe refresh after the
 * server data changed, the activities a row opens, and a scan that stops in the background. The
 * ActivityController is kept so the list can be moved through pause, stop and start.
 */
package co.ixdarix.assistant

import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.os.Looper
import co.ixdarix.assistant.ui.AddVehicleActivity
import co.ixdarix.assistant.ui.bluetooth.BTScannerActivity
import co.ixdarix.assistant.ui.bluetooth.TelemetryActivity
import co.ixdarix.stubs.bluetooth.BluetoothPeers
import co.ixdarix.core.data.api.server.IxdarixServices
import co.ixdarix.core.data.api.server.RetrofitClient
import co.ixdarix.core.data.entity.NfcRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Job 7: the device list that a device search opens, with what the Bluetooth scan sees. */
@RunWith(RobolectricTestRunner::class)
class DeviceListTest {

    @Test
    fun `a row shows the device and its diagnostics, its range, and opens the asset form and telemetry`() {
        val peers = BluetoothPeers.install()
        peers.advertiseDevice("D1:1E:05:A1:B2:C3")
        // The serial searched is the advertised MAC without its colons.
        val controller = devicesController("D11E05A1B2C3")
        val list = controller.get()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Looked up on every call, so each check sees the view bound at that moment and not one
        // captured before a rebind.
        val row = { rows.findViewHolderForAdapterPosition(0)!!.itemView }
        val text = { id: Int -> row().findViewById<TextView>(id).text.toString() }

        assertEquals("Serial: D11E05A1B2C3-00017\nFirmware: FW53_RC45\nSettings: Truck J1939 basic", text(R.id.device_tv))
        assertEquals("VIN: WEB62805213124152", text(R.id.vehicle_vin_tv))
        // The diagnostics text arrives after the row, so it is waited for; only its "km/h" part is
        // checked.
        waitUntil { row().findViewById<View>(R.id.device_diagnostics_tv).visibility == View.VISIBLE }
        assertTrue(text(R.id.device_diagnostics_tv), text(R.id.device_diagnostics_tv).contains("km/h"))

        // Advertised, the device is in range; 6 s (of the wall clock) after it stops, out of range.
        waitUntil(stepMs = 500) { text(R.id.rangeTV) == list.getString(R.string.device_range_true) }
        peers.stopAdvertising("D1:1E:05:A1:B2:C3")
        // Real sleep, because idling the looper moves only the looper's clock and not the wall
        // clock that the range timeout uses.
        Thread.sleep(6500)
        waitUntil(stepMs = 500) { text(R.id.rangeTV) == list.getString(R.string.error_not_in_range) }

        // Swipe refresh asks the server again, after another phone set the device's reader.
        RetrofitClient.getClient(list).create(IxdarixServices::class.java)
            .changeNfcMac(1001, NfcRequest("0A:0B:0C:0D:0E:0F")).execute()
        // The reader is changed on the server first, so only a real refetch can show the new MAC.
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The listener field is private and is read by reflection, so the refresh runs without a
        // touch gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil(stepMs = 100) { text(R.id.nfc_mac_tv) == "0A:0B:0C:0D:0E:0F" }

        row().findViewById<View>(R.id.vehicle_vin_tv).performClick()
        // nextStartedActivity removes the intent it returns, so each assertion reads only the
        // intent of its own click.
        assertEquals(AddVehicleActivity::class.java.name, shadowOf(list).nextStartedActivity.component?.className)
        row().findViewById<View>(R.id.telemetryTV).performClick()
        assertEquals(TelemetryActivity::class.java.name, shadowOf(list).nextStartedActivity.component?.className)

        // A serial without its "-" part opens no telemetry: the no-device error shows.
        (rows.findViewHolderForAdapterPosition(0) as BTScannerActivity.RecyclerHolder).currDevice!!.serial = "D11E05A1B2C3"
        // The holder's device was changed in place above, so this click sees the serial without
        // its "-" part.
        row().findViewById<View>(R.id.telemetryTV).performClick()
        assertEquals(list.getString(R.string.error_no_device_detected), ShadowToast.getTextOfLatestToast())
        // Null shows that this click started no activity, because the earlier two intents were
        // already taken.
        assertEquals(null, shadowOf(list).nextStartedActivity)

        // In the background the list starts no scan (a whole 20 s loop), and it scans again once back.
        val scan = PopupMenu(list, rows).menu.also { list.onCreateOptionsMenu(it) }.findItem(R.id.rescan_devices)
        // Pause and then stop, as the system does when the list goes to the background.
        controller.pause().stop()
        val stopped = scan.title.toString()
        // Twenty-five one-second steps cover more than one 20 s loop, and the title is checked
        // after each step.
        repeat(25) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(stopped, scan.title.toString())
        }
        controller.start()
        // A change of the title after start shows that a scan began again.
        waitUntil(stepMs = 1000) { scan.title.toString() != stopped }
    }
}
