/*
 * Exercises the plate search on the Find screen and the VehiclesActivity list it opens. Each case
 * is run through the same field and button: empty input, input with no match, a partial match, and
 * a lost team id. The matching vehicle's row is then laid out by hand, so its view holder exists
 * and can be expanded to show the device.
 */
package co.ixdarix.assistant

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.ixdarix.assistant.ui.bluetooth.VehiclesActivity
import co.ixdarix.core.data.api.server.IxdarixRequest
import co.ixdarix.core.data.repository.OAuthRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VehicleSearchTest {

    @Test
    fun `finds vehicles by part of a plate, tells an empty field and no result, and a row expands to its device`() {
        val find = openFind()
        val field = find.findViewById<EditText>(R.id.vehicleET)
        val button = find.findViewById<Button>(R.id.findVehicleB)

        field.setText("")
        button.performClick()
        // An empty field is flagged on the field itself, and no launch is queued.
        assertEquals(find.getString(R.string.error_required_field), field.error)

        field.setText("nothing-like-it")
        button.performClick()
        val noResult = find.findViewById<TextView>(R.id.errorNoVehicleTV)
        // No match shows the no-vehicle message in place, rather than opening a list.
        waitUntil { noResult.visibility == View.VISIBLE }

        // Lower-case "123-cd" matches "AB-123-CD", so the search takes part of a plate and ignores
        // case.
        field.setText("123-cd")
        button.performClick()
        waitUntil { shadowOf(find).peekNextStartedActivity() != null }
        val intent = shadowOf(find).nextStartedActivity
        assertEquals(VehiclesActivity::class.java.name, intent.component?.className)

        val list = Robolectric.buildActivity(VehiclesActivity::class.java, intent).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Under Robolectric the RecyclerView lays out nothing until measured and laid out, and
        // without that there is no view holder at position 0.
        rows.measure(0, 0); rows.layout(0, 0, 1080, 1920)
        assertEquals(1, rows.adapter?.itemCount)
        val row = { rows.findViewHolderForAdapterPosition(0)!!.itemView }
        assertTrue(row().findViewById<TextView>(R.id.vehicle_tv).text.contains("AB-123-CD"))

        // Expanding the row shows its device.
        assertEquals(View.GONE, row().findViewById<View>(R.id.expansionLayout).visibility)
        row().findViewById<View>(R.id.vehicleLL).performClick()
        // The layout pass is repeated after the click, so the expanded state is bound before it is
        // read.
        rows.measure(0, 0); rows.layout(0, 0, 1080, 1920)
        assertEquals(View.VISIBLE, row().findViewById<View>(R.id.expansionLayout).visibility)
        assertTrue(row().findViewById<TextView>(R.id.device_tv).text.contains("D11E05A1B2C3-00017"))

        // Without a team id no search runs, and the button is back for another try.
        (OAuthRepository.getCurrentLoginInfo().value as IxdarixRequest.SUCCESS).data!!.currentTeam = null
        button.performClick()
        // The button text returns to "find vehicles" at once, because the search stops before any
        // request is made.
        assertEquals(find.getString(R.string.find_vehicles), button.text.toString())
    }
}
