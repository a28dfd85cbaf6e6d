package co.ixdarix.assistant

import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import co.ixdarix.assistant.ui.FindActivity
import co.ixdarix.assistant.ui.bluetooth.DevicesActivity
import co.ixdarix.core.CoreApp
import co.ixdarix.core.data.repository.IxdarixSharedPrefsImpl
import co.ixdarix.stubs.server.FleetServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import retrofit2.Retrofit
import java.net.HttpURLConnection
import java.time.Duration
import java.net.URI
import java.net.URL
import java.net.URLEncoder

/** The fleet platform's stand-in for this JVM, and the app pointed at it. */
object Fleet {
    const val EMAIL = "installer@fleet-service.example"
    const val PASSWORD = "install-2024"

    val server: FleetServer by lazy {
        // Retrofit hands its callbacks to the main thread where the VM is Android's, as on a phone.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Retrofit.Builder()
        System.setProperty("java.vm.name", vm)
        FleetServer.start(0, System.getProperty("fleet.seed")).also {
            System.setProperty("ixdarix.api.url", it.baseUrl())
        }
    }

    /** A user who logged in before: his token is stored, as the login leaves it. */
    fun loggedIn() {
        IxdarixSharedPrefsImpl.setAccessToken(CoreApp.get(), server.tokenFor(EMAIL))
    }

    /**
     * The browser's part of the login: follows the authorize link (on the stand-in's host), posts
     * the portal's form and returns where the portal redirects to.
     */
    fun authorize(link: String, password: String = PASSWORD): String? {
        val query = URI(link).rawQuery
        val page = URL(server.baseUrl() + "oauth/authorize/?" + query).readText()
        val fields = Regex("name=\"(\\w+)\" value=\"([^\"]*)\"").findAll(page)
            .associate { it.groupValues[1] to it.groupValues[2].replace("&amp;", "&") }
            .plus(mapOf("email" to EMAIL, "password" to password))
        val post = URL(server.baseUrl() + "oauth/authorize/").openConnection() as HttpURLConnection
        post.instanceFollowRedirects = false
        post.requestMethod = "POST"
        post.doOutput = true
        post.outputStream.write(fields.entries.joinToString("&") {
            it.key + "=" + URLEncoder.encode(it.value, "UTF-8")
        }.toByteArray())
        return post.getHeaderField("Location")
    }
}

/** Find, as a logged-in user opens it, once his teams are in. */
fun openFind(): FindActivity {
    Fleet.server
    Fleet.loggedIn()
    // Granted before, as after the splash: Find asks for none.
    val permissions = CoreApp.get().packageManager.getPackageInfo(CoreApp.get().packageName, PackageManager.GET_PERMISSIONS)
    shadowOf(CoreApp.get()).grantPermissions(*permissions.requestedPermissions!!)
    val find = Robolectric.buildActivity(FindActivity::class.java).setup().get()
    waitUntil { find.findViewById<Spinner>(R.id.spinner).adapter.count == 2 }
    return find
}

/** The device list that Find opens for a serial search. */
fun openDevices(serial: String): DevicesActivity = devicesController(serial).get()

/** The same list, with its controller, to move it through its lifecycle. */
fun devicesController(serial: String): ActivityController<DevicesActivity> {
    val find = openFind()
    find.findViewById<EditText>(R.id.deviceSerialET).setText(serial)
    find.findViewById<Button>(R.id.findDeviceB).performClick()
    waitUntil { shadowOf(find).peekNextStartedActivity() != null }
    return Robolectric.buildActivity(DevicesActivity::class.java, shadowOf(find).nextStartedActivity).setup()
}

/**
 * Runs the main looper, moving its clock [stepMs] at a time (delays, the scan loop), until the
 * condition holds; network answers and scan results arrive from other threads.
 */
fun waitUntil(timeoutMs: Long = 15000, stepMs: Long = 0, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}
