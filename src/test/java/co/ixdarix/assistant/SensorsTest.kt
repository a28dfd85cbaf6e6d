/*
 * Follows a vehicle search to the vehicles list, then opens the sensors dialog from the first
 * row's S7 field and adds a sensor the Bluetooth scan sees nearby. `addNearby` checks the
 * vehicle's current sensors shown in the dialog, finds the advertised MAC in the nearby list, taps
 * it, and waits for the dialog to close. The asset is then read back from `Fleet.server`. The test
 * checks that new sensors are appended with a running "Level Sensor N" name and that other asset
 * fields are kept.
 */
package co.ixdarix.assistant

import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.ixdarix.assistant.ui.SensorsDialog
import co.ixdarix.assistant.ui.bluetooth.VehiclesActivity
import co.ixdarix.stubs.bluetooth.BluetoothPeers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9: the sensors dialog of a vehicle row adds the S7 sensors that the scan sees nearby. */
@RunWith(RobolectricTestRunner::class)
class SensorsTest {

    @Test
    fun dialogAddsNearbyS7SensorsAsNumberedLevelSensors() {
        // Peers are installed before the screens open, so the scan started by the dialog can see
        // the advertisement.
        val peers = BluetoothPeers.install()
        peers.advertiseS7Sensor("C0:FF:EE:00:00:02", pressureKpa = 30.5f, temperatureC = 25.0f)
        val find = openFind()
        find.findViewById<EditText>(R.id.vehicleET).setText("TRUCK-07")
        find.findViewById<Button>(R.id.findVehicleB).performClick()
        waitUntil { shadowOf(find).peekNextStartedActivity() != null }
        // The vehicles list is built from the intent Find queued after the search.
        val list = Robolectric.buildActivity(VehiclesActivity::class.java, shadowOf(find).nextStartedActivity).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)

        // Each call opens the dialog afresh from row 0. `shown` is the text the dialog must list
        // for the vehicle's current sensors.
        fun addNearby(serial: String, shown: String) {
            waitUntil { rows.findViewHolderForAdapterPosition(0) != null }
            rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.s7_mac_tv).performClick()
            waitUntil { list.supportFragmentManager.findFragmentByTag("alertDialogTag") is SensorsDialog }
            val dialog = (list.supportFragmentManager.findFragmentByTag("alertDialogTag") as SensorsDialog).dialog!!
            assertEquals(shown, dialog.findViewById<TextView>(R.id.vehicle_sensors_tv).text)
            val nearby = dialog.findViewById<ListView>(R.id.nearby_sensors_lv)
            // A 12-character serial becomes a colon-separated MAC, e.g. "C0FFEE000002" gives
            // "C0:FF:EE:00:00:02", which matches the advertised address.
            val mac = serial.chunked(2).joinToString(":")
            // Looks up by prefix, since each entry is the MAC followed by a line of readings. It
            // returns null while the scan has not yet listed the sensor.
            val at = { (0 until nearby.count).firstOrNull { (nearby.getItemAtPosition(it) as String).startsWith(mac) } }
            waitUntil(stepMs = 1000) { at() != null }
            // The readings line repeats the advertised 30.5 kPa and 25.0 °C.
            assertEquals("$mac\n30.5 kPa; 25.0 °C", nearby.getItemAtPosition(at()!!))
            nearby.performItemClick(null, at()!!, 0)
            // The dialog is gone once the tapped sensor has been handled, so the asset is read
            // only after that.
            waitUntil { list.supportFragmentManager.findFragmentByTag("alertDialogTag") == null }
        }

        addNearby("C0FFEE000002", "S7 front (C0FFEE000001)")
        val asset = { Fleet.server.state().asset(501) }
        // The existing sensor keeps its place, and the added one follows as type 1 under the first
        // number, "Level Sensor 1".
        assertEquals("[{\"name\":\"S7 front\",\"type\":1,\"serial\":\"C0FFEE000001\"}," +
            "{\"name\":\"Level Sensor 1\",\"type\":1,\"serial\":\"C0FFEE000002\"}]", asset().get("bluetooth_sensors").toString())
        // Adding a sensor leaves the asset's key_values as they were.
        assertEquals("[{\"key\":\"depot\",\"value\":\"north\"}]", asset().get("key_values").toString())

        // the refreshed row hands the dialog both sensors; the next one is number 2
        peers.advertiseS7Sensor("C0:FF:EE:00:00:03", pressureKpa = 30.5f, temperatureC = 25.0f)
        // Waits until row 0 has been refreshed with both sensors, so the dialog opened next reads
        // the updated list and numbers from it.
        waitUntil { (rows.adapter as VehiclesActivity.RecyclerAdapter).list[0].bluetooth_sensors!!.size == 2 }
        addNearby("C0FFEE000003", "S7 front (C0FFEE000001)\nLevel Sensor 1 (C0FFEE000002)")
        // Index 2 is the third sensor. It is numbered 2 because one Level Sensor already exists.
        assertEquals("Level Sensor 2", asset().getAsJsonArray("bluetooth_sensors")[2].asJsonObject.get("name").asString)
        assertEquals(3, asset().getAsJsonArray("bluetooth_sensors").size())
    }
}
