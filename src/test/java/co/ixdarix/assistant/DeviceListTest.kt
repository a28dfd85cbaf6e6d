package co.ixdarix.assistant

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.ixdarix.assistant.ui.bluetooth.DevicesActivity
import co.ixdarix.core.data.api.bluetooth.BluetoothApi
import co.ixdarix.core.data.api.server.IxdarixRequest
import co.ixdarix.core.data.api.server.IxdarixServices
import co.ixdarix.core.data.api.server.RetrofitClient
import co.ixdarix.core.data.repository.OAuthRepository
import co.ixdarix.stubs.bluetooth.BluetoothPeers
import com.google.gson.Gson
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 7: the device list that a device search opens, with what the Bluetooth scan sees. */
@RunWith(RobolectricTestRunner::class)
class DeviceListTest {

    private val mac = "D1:1E:05:A1:B2:C3"

    @Test
    fun advertisedDeviceComesInAndOutOfRangeAndNotifiesFrames() {
        System.setProperty("ixdarix.keys.bt_chars",
            Base64.getEncoder().encodeToString("a7c3e000-0b1d-4e5f-8a90-123456789abc".toByteArray()))
        val app = RuntimeEnvironment.getApplication()
        val peers = BluetoothPeers.install()
        val peer = peers.advertiseDevice(mac)

        Fleet.server
        Fleet.loggedIn()
        OAuthRepository.checkLoginOrFetch()
        waitFor("the team") { OAuthRepository.getTeamId() != null }
        val found = RetrofitClient.getClient(app).create(IxdarixServices::class.java)
            .fetchDeviceSerial(OAuthRepository.getTeamId()!!, "D11E05A1B2C3", true).execute().body()
        val intent = Intent(app, DevicesActivity::class.java).putExtra("devices", Gson().toJson(found))
        val activity = Robolectric.buildActivity(DevicesActivity::class.java, intent).setup().get()

        val range = {
            activity.findViewById<RecyclerView>(R.id.recyclerView)?.findViewHolderForAdapterPosition(0)
                ?.itemView?.findViewById<TextView>(R.id.rangeTV)?.text?.toString()
        }
        waitFor("in range") { range() == activity.getString(R.string.device_range_true) }

        // The list keeps a sighting 6 s of wall-clock time.
        peers.stopAdvertising(mac)
        Thread.sleep(6500)
        waitFor("out of range") { range() == activity.getString(R.string.error_not_in_range) }

        val frame = byteArrayOf(0x18, 0xFE.toByte(), 0xF1.toByte(), 0x00, 0x01, 0x02, 0x03, 0x04)
        peer.stream(listOf(frame))
        val connection = BluetoothApi.connect(mac)
        waitFor("the connection") { connection.value is IxdarixRequest.SUCCESS }
        val bytes = BluetoothApi.getConnectedDevicesLD().value!!.first().byteLD
        waitFor("the frame") { bytes.value?.first?.contentEquals(frame) == true }
        assertEquals(mac, bytes.value!!.second)
    }

    /** Moves the main looper a second at a time, and lets other threads run, until [done]. */
    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            if (done()) return
            Thread.sleep(50)
        }
        assertTrue("no $what", done())
    }
}
