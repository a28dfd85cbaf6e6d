/*
 * Checks login through the system browser. The login button starts a browser intent whose link
 * carries a PKCE challenge. Fleet.authorize plays the browser's part against the stub portal, and
 * the redirect helper returns the callback to the app as RedirectActivity. A code the server
 * refuses shows the credentials error on Login; a code from the portal leads Login to start Find,
 * which then lists both teams.
 */
package co.ixdarix.assistant

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import co.ixdarix.assistant.ui.FindActivity
import co.ixdarix.assistant.ui.LoginActivity
import co.ixdarix.assistant.ui.RedirectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Starts RedirectActivity with a VIEW intent for the URI, as the browser does when it returns
     * to the app's callback scheme.
     */
    private fun redirect(uri: String) = Robolectric.buildActivity(
        RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))
    ).setup()

    @Test
    fun `a bad code shows the credentials error, the portal's login opens Find with both teams`() {
        // Touching the server starts the stub and sets the API URL before Login is built.
        Fleet.server
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val error = login.findViewById<TextView>(R.id.errorCredentials)

        login.findViewById<Button>(R.id.loginB).performClick()
        val link = shadowOf(login).nextStartedActivity.data.toString()
        // The challenge must be 43 URL-safe characters, the length of an unpadded base64url
        // SHA-256 digest, sent with method S256.
        assertTrue(link, Regex("code_challenge=[\\w-]{43}&code_challenge_method=S256").containsMatchIn(link))
        // The server knows no such code, so the exchange fails.
        val refused = redirect("co.ixdarix.assistant:/oidc_callback?code=not-a-code").get()
        waitUntil { error.visibility == View.VISIBLE }
        // the refused code closes the redirect screen, so Login and its error are in front
        assertTrue(refused.isFinishing)
        assertEquals(login.getString(R.string.error_credentials_login), error.text.toString())

        // The portal refuses a wrong password and sends no code back.
        login.findViewById<Button>(R.id.loginB).performClick()
        val secondLink = shadowOf(login).nextStartedActivity.data.toString()
        // A wrong password gives no Location header, so authorize returns null.
        assertEquals(null, Fleet.authorize(secondLink, password = "wrong"))
        val callback = Fleet.authorize(secondLink)!!
        assertTrue(callback, callback.startsWith("co.ixdarix.assistant:/oidc_callback?code="))
        // A parameter after the code is not part of it.
        val redirected = redirect("$callback&state=1").get()
        waitUntil { redirected.isFinishing }
        // After the exchange Login starts Find, so the intent is read from Login.
        val find = shadowOf(login).nextStartedActivity
        assertEquals(FindActivity::class.java.name, find.component?.className)

        // Find is built from that intent and waits for the teams to load.
        val findActivity = Robolectric.buildActivity(FindActivity::class.java, find).setup().get()
        val spinner = findActivity.findViewById<Spinner>(R.id.spinner)
        waitUntil { spinner.adapter.count == 2 }
        assertEquals(listOf("North Depot", "South Depot"), (0 until 2).map { spinner.adapter.getItem(it) })
    }
}
