/*
 * Checks how SplashActivity routes: to LoginActivity while there is no login, and to FindActivity
 * after `Fleet.loggedIn()`. The splash also finishes itself after the first launch.
 */
package co.ixdarix.assistant

import co.ixdarix.assistant.ui.FindActivity
import co.ixdarix.assistant.ui.LoginActivity
import co.ixdarix.assistant.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun `splash opens Login without a token and Find with one`() {
        // Reads `Fleet.server` only so that it exists before the splash runs.
        Fleet.server
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        // The splash closes itself after handing off, so Back does not return to it.
        assertEquals(true, first.isFinishing)

        // Must come before the second splash is built, because the token is checked when the
        // splash is set up.
        Fleet.loggedIn()
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(FindActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }
}
