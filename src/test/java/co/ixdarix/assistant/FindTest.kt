/*
 * Checks the Find screen of a logged-in user. A team picked in the spinner is stored in
 * OAuthRepository and the shared prefs, and it survives a fresh fetch of the user. The options
 * menu copies the app version to the clipboard, and logout clears the shared OkHttp client's
 * cookies and the stored token, then returns to Login. The steps share one activity and one
 * client, so they run in order.
 */
package co.ixdarix.assistant

import android.content.ClipboardManager
import android.content.Context
import android.widget.PopupMenu
import android.widget.Spinner
import co.ixdarix.assistant.ui.LoginActivity
import co.ixdarix.assistant.utils.AssistantUtils
import co.ixdarix.core.data.api.server.RetrofitClient
import co.ixdarix.core.data.repository.IxdarixSharedPrefsImpl
import co.ixdarix.core.data.repository.OAuthRepository
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Find is opened through openFind, which waits until both teams are in the spinner.
 */
@RunWith(RobolectricTestRunner::class)
class FindTest {

    @Test
    fun `a team change sticks, the version is copied and logout returns to Login`() {
        val find = openFind()
        val spinner = find.findViewById<Spinner>(R.id.spinner)
        assertEquals("North Depot", spinner.selectedItem)

        // Position 1 selects the second team.
        spinner.setSelection(1)
        waitUntil { OAuthRepository.getTeamId() == 12 }
        assertEquals("South Depot", IxdarixSharedPrefsImpl.getUserTeamName(find))
        // The user is fetched again, as on the next start: the stored team wins over the first one.
        OAuthRepository.checkLoginOrFetch()
        // Waits until the fetch has refilled both teams and set a team id, so the assertions do
        // not read a state halfway through the reload.
        waitUntil { spinner.adapter.count == 2 && OAuthRepository.getTeamId() != null }
        assertEquals(12, OAuthRepository.getTeamId())
        assertEquals("South Depot", spinner.selectedItem)

        // A PopupMenu provides a Menu that the options menu can be inflated into without an action
        // bar.
        val menu = PopupMenu(find, spinner).menu
        find.onCreateOptionsMenu(menu)
        find.onOptionsItemSelected(menu.findItem(R.id.version))
        val clipboard = find.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(AssistantUtils.getAssistantVersion(), clipboard.primaryClip?.getItemAt(0)?.text)

        // A session cookie of the shared client goes with the logout.
        val url = HttpUrl.get(Fleet.server.baseUrl())
        // The cookie jar of the shared client, into which a session cookie is saved as if the
        // server had set it.
        val cookies = (RetrofitClient.getClient(find).callFactory() as OkHttpClient).cookieJar()
        cookies.saveFromResponse(url, listOf(Cookie.parse(url, "session=1")!!))
        find.onOptionsItemSelected(menu.findItem(R.id.logout))
        // Logout completes off the main thread, so the test waits for Find to finish.
        waitUntil { find.isFinishing }
        // No cookie is left for the server's URL.
        assertEquals(emptyList<Cookie>(), cookies.loadForRequest(url))
        assertEquals(LoginActivity::class.java.name, shadowOf(find).nextStartedActivity.component?.className)
        assertEquals("", IxdarixSharedPrefsImpl.getAccessToken(find))
    }
}
