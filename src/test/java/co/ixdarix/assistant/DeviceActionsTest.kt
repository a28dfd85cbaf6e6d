/*
 * Drives the device actions dialog built by ActionsDialog: each check clicks one of its
 * ActionProcessButtons, waits through waitFor until the button shows its success text, then reads
 * what the stub server recorded for device ActionsDialog.ID. The steps run in order (reboot, map
 * location, diagnostics request, shipped lifecycle, then a reboot answered after the dialog
 * closed), and later checks depend on events left by earlier ones. The device and events lambdas
 * read the server state again on each call, so every check sees the newest copy.
 */
package co.ixdarix.assistant

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import co.ixdarix.assistant.ui.bluetooth.DevicesActivity
import com.dd.processbutton.iml.ActionProcessButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 10: reboot, location, diagnostics request and lifecycle from the device's actions dialog. */
@RunWith(RobolectricTestRunner::class)
class DeviceActionsTest {

    /**
     * One test for all the actions, since each step expects the event history that the steps
     * before it left.
     */
    @Test
    fun rebootLocationDiagnosticsAndShippedLifecycleReachTheServer() {
        val actions = ActionsDialog()
        val device = { Fleet.server.state().device(ActionsDialog.ID) }
        // Lists the event names in the server's order, so takeLast and last give the newest ones.
        val events = { device().getAsJsonArray("events").map { it.asJsonObject["event"].asString } }
        // The activity that hosts the dialog; it provides the strings and the intents the dialog
        // starts.
        val app = actions.list

        val reboot = actions.view<ActionProcessButton>(R.id.rebootB)
        reboot.performClick()
        actions.waitFor("the reboot") { reboot.text == app.getString(R.string.success_rebooting) }
        assertEquals(100, reboot.progress)
        // The reboot must leave exactly these two events, gsm_reboot followed by login, as the
        // newest ones.
        assertEquals(listOf("gsm_reboot", "login"), events().takeLast(2))

        actions.view<ActionProcessButton>(R.id.locationB).performClick()
        // Read at once, with no waiting, so the location click must start the map intent from
        // within the click itself.
        val maps = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        assertEquals("https://www.google.com/maps/search/?api=1&query=48.8566,2.3522", maps.dataString)

        val diagnostics = actions.view<ActionProcessButton>(R.id.diagnosticsB)
        diagnostics.performClick()
        actions.waitFor("the diagnostics request") { diagnostics.text == app.getString(R.string.success_request) }
        // After a successful request the diagnostics button stays disabled.
        assertEquals(false, diagnostics.isEnabled)
        assertEquals("diagnostic_request", events().last())

        // The third lifecycle, with its seven preset fields filled.
        actions.view<ActionProcessButton>(R.id.lifecycleB).performClick()
        // The lifecycle button opens a second dialog, and the newest dialog is that one.
        val lifecycle = ShadowDialog.getLatestDialog()
        // Index 2 selects the third lifecycle; its presets load later, so the preset button is
        // waited for.
        lifecycle.findViewById<Spinner>(R.id.cycles_spinner).setSelection(2)
        actions.waitFor("the shipped presets") { lifecycle.findViewById<Button>(R.id.new_preset_B).isShown }
        lifecycle.findViewById<Button>(R.id.new_preset_B).performClick()
        val fields = lifecycle.findViewById<LinearLayout>(R.id.dynamic_metadata_ll)
        // Each metadata row holds the key at child 0, filled by the preset, and the value at child
        // 1; a value of "value i" ties each key to its row.
        val keys = (0 until fields.childCount).map { i ->
            val row = fields.getChildAt(i) as LinearLayout
            (row.getChildAt(1) as EditText).setText("value $i")
            (row.getChildAt(0) as EditText).text.toString()
        }
        assertEquals(listOf("from", "to", "carrier", "tracking_no", "shipping_ref", "shipped_by", "type"), keys)
        lifecycle.findViewById<Button>(R.id.add_meta).performClick()
        (lifecycle as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        val lifecycleB = actions.view<ActionProcessButton>(R.id.lifecycleB)
        actions.waitFor("the lifecycle") { lifecycleB.text == app.getString(R.string.lifecycle_updated) }
        val kept = device().getAsJsonObject("lifecycle")
        assertEquals("shipped", kept["name"].asString)
        // The check compares sets, so the server may store the pairs in any order, but each key
        // must keep its own value.
        assertEquals(keys.mapIndexed { i, key -> "$key=value $i" }.toSet(),
            kept.getAsJsonArray("metadata").map { it.asJsonObject.let { m -> m["key"].asString + "=" + m["content"].asString } }.toSet())

        // A reboot answered after the dialog closed leaves the list as it is.
        reboot.performClick()
        // Dismissed straight after the click, before the server answers.
        actions.dialog.dismiss()
        // Waits on the server's count rather than on the button, which is no longer shown.
        actions.waitFor("the second reboot") { events().count { it == "gsm_reboot" } == 2 }
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        // The late answer must not add the dialog back.
        assertEquals(false, actions.dialog.isAdded)
    }
}
