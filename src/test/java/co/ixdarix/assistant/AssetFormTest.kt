/*
 * Drives the asset form end to end against Fleet.server. It opens the device list, creates an
 * asset for device 1002 through refused and accepted submits, then edits seeded asset 501 and
 * checks what the server stored. The h2000dp qualifier gives the list room for both rows, since
 * findViewHolderForAdapterPosition returns only laid-out rows and the row lookup asserts non-null.
 */
package co.ixdarix.assistant

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.ixdarix.assistant.ui.AddVehicleActivity
import co.ixdarix.core.data.api.server.IxdarixServices
import co.ixdarix.core.data.api.server.RetrofitClient
import co.ixdarix.stubs.bluetooth.BluetoothPeers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 8: the asset form, opened from a device row's asset text, creates and then edits. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AssetFormTest {

    @Test
    fun formCreatesAnAssetForADeviceThenEditsIt() {
        BluetoothPeers.install()
        val list = openDevices("D11E05")
        // row 0: device 1001 with asset 501; row 1: device 1002 without an asset
        val assetText = { row: Int -> list.findViewById<RecyclerView>(R.id.recyclerView)
            .findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(R.id.vehicle_vin_tv) }
        waitUntil { assetText(1).text == list.getString(R.string.click_to_add_asset) }

        val form = openForm(list, assetText(1))
        val error = form.findViewById<TextView>(R.id.errorInputTV)
        fun submit(vin: String, plate: String): String {
            form.findViewById<EditText>(R.id.vinTV).setText(vin)
            form.findViewById<EditText>(R.id.plateTV).setText(plate)
            // Clearing the error first lets the wait below tell a new message from the one left by
            // the previous submit.
            error.text = ""
            form.findViewById<Button>(R.id.addVehicleB).performClick()
            waitUntil { form.isFinishing || error.text.isNotEmpty() }
            return error.text.toString()
        }
        assertEquals(form.getString(R.string.add_asset_error_vin), submit("WEB6280521312415", ""))
        assertEquals(form.getString(R.string.add_asset_error_key), submit("", ""))
        // AB-123-CD is the seeded asset's plate, so the server refuses it, and the refusal reaches
        // the error view as this text.
        assertEquals("Error plate:The plate has already been taken.", submit("", "AB-123-CD"))
        addMeta(form, "bay", "6")
        // The second pair with the same key replaces the first, so the created asset stores only
        // bay=7.
        addMeta(form, "bay", "7")
        submit("", "XY-100-ZZ")
        waitUntil { assetText(1).text == "Plate: XY-100-ZZ" }
        // single() also asserts that exactly one asset belongs to device 1002.
        val created = Fleet.server.state().assets { it.get("device_id").toString() == "1002" }.single()
        assertEquals("[{\"key\":\"bay\",\"value\":\"7\"}]", created.get("key_values").toString())

        // the seeded asset: a new plate and one more pair; its sensors and data sources stay
        val edit = openForm(list, assetText(0))
        assertEquals("AB-123-CD", edit.findViewById<EditText>(R.id.plateTV).text.toString())
        edit.findViewById<EditText>(R.id.plateTV).setText("XY-200-ZZ")
        // depot=north, which this test never adds, is expected to survive the edit beside bay=9.
        addMeta(edit, "bay", "9")
        edit.findViewById<Button>(R.id.addVehicleB).performClick()
        waitUntil { edit.isFinishing }
        // The search for XY-200 must return exactly one asset with id 501, so the edit changed the
        // seeded asset instead of adding one.
        val found = RetrofitClient.getClient(list).create(IxdarixServices::class.java)
            .fetchVehicleDevices(11, "XY-200", true).execute().body()!!.data!!.single()!!
        assertEquals(501, found.id)
        assertEquals("[KeyValue(key=bay, value=9), KeyValue(key=depot, value=north)]", found.key_values.toString())
        assertEquals("S7 front", found.bluetooth_sensors!!.single().name)
        assertEquals("[\"can\"]", Fleet.server.state().asset(501).get("data_sources").toString())
    }

    /**
     * Robolectric only records the started intent, so the form is built from that intent by hand.
     */
    private fun openForm(list: Activity, assetText: TextView): AddVehicleActivity {
        assetText.performClick()
        return Robolectric.buildActivity(AddVehicleActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
    }

    private fun addMeta(form: Activity, key: String, content: String) {
        form.findViewById<EditText>(R.id.type_et).setText(key)
        form.findViewById<EditText>(R.id.content_et).setText(content)
        form.findViewById<Button>(R.id.add_meta_b).performClick()
    }
}
