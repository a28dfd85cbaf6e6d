/*
 * Checks the order in which the asset form reports its input errors, with the form built straight
 * from an intent carrying device_id 1002. Each refused call fills VIN, plate and manufacturer,
 * clicks, and reads the error view right after the click.
 */
package co.ixdarix.assistant

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import co.ixdarix.assistant.ui.AddVehicleActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The asset form's rules, checked before anything is sent. */
@RunWith(RobolectricTestRunner::class)
class AssetRulesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun formRulesInTheirOrder() {
        val form = Robolectric.buildActivity(AddVehicleActivity::class.java,
            Intent(app, AddVehicleActivity::class.java).putExtra("device_id", 1002)).setup().get()
        fun refused(vin: String, plate: String, manufacturer: String): String {
            form.findViewById<EditText>(R.id.vinTV).setText(vin)
            form.findViewById<EditText>(R.id.plateTV).setText(plate)
            form.findViewById<EditText>(R.id.manufacturerTV).setText(manufacturer)
            form.findViewById<Button>(R.id.addVehicleB).performClick()
            return form.findViewById<TextView>(R.id.errorInputTV).text.toString()
        }
        // A VIN of one space counts as missing, and the missing-key error wins over the all-space
        // manufacturer.
        assertEquals(form.getString(R.string.add_asset_error_key), refused(" ", "", "  "))
        // Here the VIN error comes before the manufacturer's spaces error.
        assertEquals(form.getString(R.string.add_asset_error_vin), refused("WEB628052131241520", "", "  "))
        assertEquals(form.getString(R.string.add_asset_error_spaces), refused("", "AB-1", "  "))
    }
}
