package co.ixdarix.assistant

import android.content.ComponentName
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.ixdarix.assistant.bluetooth.UartService
import co.ixdarix.assistant.ui.bluetooth.DeviceActionsDialogFragment
import co.ixdarix.assistant.ui.bluetooth.DevicesActivity
import co.ixdarix.stubs.bluetooth.BluetoothPeer
import co.ixdarix.stubs.bluetooth.BluetoothPeers
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The actions dialog of device 1001 as a user opens it: a device search opens the list, the
 * device advertises nearby, and the row's actions button opens the dialog.
 */
class ActionsDialog {
    val peers: BluetoothPeers
    val peer: BluetoothPeer
    val list: DevicesActivity
    val dialog: DeviceActionsDialogFragment

    init {
        val app = RuntimeEnvironment.getApplication()
        peers = BluetoothPeers.install()
        // Robolectric binds a service only to a binder the test registers.
        val uart = Robolectric.setupService(UartService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, UartService::class.java), uart.onBind(null))
        peer = peers.advertiseDevice(MAC)
        list = openDevices("D11E05A1B2C3")
        val row = { list.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)?.itemView }
        waitFor("the device in range") {
            row()?.findViewById<android.widget.TextView>(R.id.rangeTV)?.text == list.getString(R.string.device_range_true)
        }
        row()!!.findViewById<View>(R.id.fab_device_actions).performClick()
        waitFor("the actions dialog") {
            (list.supportFragmentManager.findFragmentByTag("deviceActionsTag") as DeviceActionsDialogFragment?)
                ?.dialog?.findViewById<View>(R.id.rebootB)?.hasOnClickListeners() == true
        }
        dialog = list.supportFragmentManager.findFragmentByTag("deviceActionsTag") as DeviceActionsDialogFragment
    }

    fun <T : View> view(id: Int): T = dialog.dialog!!.findViewById(id)

    /** Moves the main looper [stepMs] at a time, and lets other threads run, until [done]. */
    fun waitFor(what: String, stepMs: Long = 1000, steps: Int = 30, done: () -> Boolean) {
        repeat(steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (done()) return
            Thread.sleep(50)
        }
        assertTrue("no $what", done())
    }

    companion object {
        const val MAC = "D1:1E:05:A1:B2:C3"
        const val ID = 1001
    }
}
