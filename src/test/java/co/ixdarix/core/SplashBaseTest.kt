/*
 * Builds a subclass of the abstract SplashActivity twice under Robolectric. First it answers the
 * splash's permission request with the camera denied. It then checks the error toast, the start of
 * the subclass's next screen and that the splash finishes. With every permission already granted,
 * it checks that no request is made. It also checks that the locale stored in
 * IxdarixSharedPrefsImpl becomes both the default locale and the resources' locale.
 */
package co.ixdarix.core

import android.Manifest
import android.content.pm.PackageManager
import co.ixdarix.assistant.ui.LoginActivity
import co.ixdarix.core.data.repository.IxdarixSharedPrefsImpl
import co.ixdarix.core.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SplashBaseTest {

    /** A caller's splash (the base is abstract and the app's splash does not extend it). */
    class CallerSplash : SplashActivity() {
        override fun getNextActivity(): Class<*> = LoginActivity::class.java
    }

    @Test
    fun `the base splash applies the stored locale and opens the caller's next screen`() {
        val app = RuntimeEnvironment.getApplication()
        IxdarixSharedPrefsImpl.setLocale(app, "de")
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_ADMIN
        )

        // denied for good (no rationale to show): a toast, and the caller's screen all the same
        val denied = Robolectric.buildActivity(CallerSplash::class.java).setup().get()
        val request = shadowOf(denied).lastRequestedPermission
        // The request must hold exactly these seven permissions, in this order.
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(permissions.size) { if (it == 5) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED })
        assertEquals(app.getString(R.string.error_permission), ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, shadowOf(denied).nextStartedActivity.component?.className)
        assertTrue(denied.isFinishing)

        // all granted: no question, the stored locale
        Locale.setDefault(Locale.ENGLISH)
        // Granted on the application shadow, so the second activity finds them granted before it
        // would ask.
        shadowOf(app).grantPermissions(*permissions)
        val granted = Robolectric.buildActivity(CallerSplash::class.java).setup().get()
        assertEquals(null, shadowOf(granted).lastRequestedPermission)
        // The default was set to English just above, so "de" here can only come from the splash
        // applying the stored locale.
        assertEquals("de", Locale.getDefault().language)
        assertEquals("de", granted.resources.configuration.locales[0].language)
    }
}
