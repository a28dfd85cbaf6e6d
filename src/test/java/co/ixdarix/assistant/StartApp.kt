/*
 * Runs the `Launch` test through JUnitCore from a plain `main`. It prints the base URL of
 * `Fleet.server`, builds SplashActivity, and follows the first activity the splash starts. It then
 * prints every visible, non-blank text on that screen in view-tree order.
 */
package co.ixdarix.assistant

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.ixdarix.assistant.ui.SplashActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The README's start command: the launcher activity under Robolectric, beside the fleet
 * platform's stand-in, and the visible texts of the screen that it opens.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // JUnitCore sets up the Robolectric runner named on `Launch`, which a bare `main` could
        // not provide.
        val result = JUnitCore.runClasses(Launch::class.java)
        result.failures.forEach { println(it.trace) }
        // The exit status is 0 only when every test passed and 1 otherwise, after any failure
        // traces have been printed.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /**
     * Walks the tree depth first. A view that is not shown is skipped along with all its children.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        // A blank TextView contributes nothing, so empty labels do not produce empty lines.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @RunWith(RobolectricTestRunner::class)
    class Launch {
        @Test
        fun launch() {
            println("Fleet platform stand-in at " + Fleet.server.baseUrl())
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // The splash picks the next screen itself, Login or Find depending on whether a token
            // exists, so the class is taken from its intent.
            val next = shadowOf(splash).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(next.component!!.className) as Class<Activity>
            // The screen is built from the splash's own intent, so it gets whatever extras the
            // splash set.
            val activity = Robolectric.buildActivity(screen, next).setup().get()
            waitUntil { true }
            println("Screen: " + screen.simpleName)
            texts(activity.window.decorView).forEach { println("  $it") }
        }
    }
}
