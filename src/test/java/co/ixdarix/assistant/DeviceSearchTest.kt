/*
 * Searches devices by serial from Find, opened with openFind, and covers four outcomes in order:
 * an empty field, a serial the server does not know, a partial serial that starts DevicesActivity,
 * and a search without a current team.
 */
package co.ixdarix.assistant

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import co.ixdarix.assistant.ui.bluetooth.DevicesActivity
import co.ixdarix.core.data.api.server.IxdarixRequest
import co.ixdarix.core.data.entity.DevicesData
import co.ixdarix.core.data.repository.OAuthRepository
import co.ixdarix.core.utils.gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each outcome reuses the same field and button, so their order matters.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSearchTest {

    @Test
    fun `finds devices by serial, and tells an empty field and an unknown serial`() {
        val find = openFind()
        val field = find.findViewById<EditText>(R.id.deviceSerialET)
        val button = find.findViewById<Button>(R.id.findDeviceB)

        field.setText("")
        button.performClick()
        // An empty field sets the required-field error on the field itself.
        assertEquals(find.getString(R.string.error_required_field), field.error)

        field.setText("FFFF0000FFFF")
        button.performClick()
        val noResult = find.findViewById<TextView>(R.id.errorNoDeviceTV)
        // The server answers on another thread, so the no-device text is waited for.
        waitUntil { noResult.visibility == View.VISIBLE }

        // A lowercase part of a serial still finds both devices whose serials begin with it.
        field.setText("d11e05")
        button.performClick()
        waitUntil { shadowOf(find).peekNextStartedActivity() != null }
        val intent = shadowOf(find).nextStartedActivity
        assertEquals(DevicesActivity::class.java.name, intent.component?.className)
        // The results travel as JSON in the "devices" extra and are parsed with the app's gson.
        val found = gson.fromJson(intent.getStringExtra("devices"), DevicesData::class.java).data!!
        assertEquals(listOf("D11E05A1B2C3-00017", "D11E05C4D5E6-00018"), found.map { it.serial })

        // Without a team id no search runs, and the button is back for another try.
        (OAuthRepository.getCurrentLoginInfo().value as IxdarixRequest.SUCCESS).data!!.currentTeam = null
        button.performClick()
        // With no team the button gets its find_device text back and nothing starts.
        assertEquals(find.getString(R.string.find_device), button.text.toString())
    }
}
