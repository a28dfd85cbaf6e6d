/*
 * Drives the QR path of the Find screen under Robolectric. A tap on the scan button launches
 * QrActivity for a result, and `scan` builds that activity and feeds it a decoded text. When the
 * scanner finishes, `scan` hands its result back to Find, and Find then opens DevicesActivity with
 * a serial. `searched` pops that launch and reads the serial field. Two accepted formats are
 * checked, and one rejected text.
 */
package co.ixdarix.assistant

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import co.ixdarix.assistant.ui.FindActivity
import co.ixdarix.assistant.ui.QrActivity
import co.ixdarix.assistant.ui.bluetooth.DevicesActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QrTest {

    /** The camera's part: the scanner hands the decoded text to the screen Find opened. */
    private fun scan(find: FindActivity, text: String): QrActivity {
        find.findViewById<Button>(R.id.scanQrB).performClick()
        val request = shadowOf(find).nextStartedActivityForResult
        // The same launch is also queued as a plain started activity. Draining it here means the
        // next intent `searched` pops is the one Find starts after the scan.
        shadowOf(find).nextStartedActivity
        assertEquals(QrActivity::class.java.name, request.intent.component?.className)
        // The scanner is built from the very intent Find sent, so it sees the same extras Find put
        // in.
        val qr = Robolectric.buildActivity(QrActivity::class.java, request.intent).setup().get()
        qr.handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))
        if (qr.isFinishing) {
            shadowOf(find).receiveResult(request.intent, shadowOf(qr).resultCode, shadowOf(qr).resultIntent)
        }
        return qr
    }

    private fun searched(find: FindActivity): String {
        // Find opens DevicesActivity only after handling the result, so this waits for a queued
        // launch before popping it.
        waitUntil { shadowOf(find).peekNextStartedActivity() != null }
        val intent: Intent = shadowOf(find).nextStartedActivity
        assertEquals(DevicesActivity::class.java.name, intent.component?.className)
        return find.findViewById<EditText>(R.id.deviceSerialET).text.toString()
    }

    @Test
    fun `both QR formats search their serial, any other text toasts`() {
        val find = openFind()

        // Link format: the serial is the value of the `id` query parameter.
        val link = scan(find, "https://portal.vendor.example/SD?id=D11E05A1B2C3")
        assertEquals(Activity.RESULT_OK, shadowOf(link).resultCode)
        assertEquals("D11E05A1B2C3", searched(find))

        // Bare format: the serial is the text before the first dash, and the trailing parts are
        // dropped.
        scan(find, "D11E05C4D5E6-00018-2024")
        assertEquals("D11E05C4D5E6", searched(find))

        // The dash splits the serial, so this fits neither format: the scanner stays open and
        // shows the error toast.
        val bad = scan(find, "D11E05-C4D5E6-00018")
        assertEquals(false, bad.isFinishing)
        assertEquals(bad.getString(R.string.error_ixdarix_qr), ShadowToast.getTextOfLatestToast())
    }
}
