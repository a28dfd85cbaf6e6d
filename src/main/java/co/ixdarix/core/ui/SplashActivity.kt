/*
 * Shows a splash screen that makes sure the listed runtime permissions are granted and then opens
 * the screen chosen by the subclass. onCreate calls askPermissions, which either navigates at once
 * or asks the system for permissions. The answer comes back through onRequestPermissionsResult
 * into loopPermissions, which either asks again or navigates. Before navigating, startNavigation
 * applies any locale saved in the shared prefs, then starts the next activity and finishes this
 * one.
 */
package co.ixdarix.core.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import co.ixdarix.core.R
import co.ixdarix.core.data.repository.IxdarixSharedPrefsImpl

import java.util.Locale

abstract class SplashActivity : AppCompatActivity() {
    val tag = "splashtag"
    /**
     * Loaded on first use, which is the first call to startNavigation.
     */
    private val mIxdarixPrefs: IxdarixSharedPrefsImpl by lazy { IxdarixSharedPrefsImpl }

    /**
     * Lets onRequestPermissionsResult tell this screen's request apart from other requests, which
     * go on to the superclass.
     */
    private val REQUEST_CODE_ASK_PERMISSIONS = 1
    /**
     * Every entry must be granted before the app moves on without asking; the same array is
     * checked by hasPermissions and sent to requestPermissions.
     */
    private val RUNTIME_PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.CAMERA,
        Manifest.permission.BLUETOOTH_ADMIN
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Locks the screen in its current orientation, so the activity is not recreated while the
        // permission dialog is open.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        askPermissions()
    }

    private fun askPermissions() {
        val hasPermissions = hasPermissions(this, RUNTIME_PERMISSIONS)
        if (hasPermissions) {
            startNavigation(getNextActivity())
        } else {
            // Waits until the activity is resumed before the system permission dialog is
            // requested.
            lifecycleScope.launchWhenResumed {
                ActivityCompat.requestPermissions(
                    this@SplashActivity,
                    RUNTIME_PERMISSIONS,
                    REQUEST_CODE_ASK_PERMISSIONS
                )
            }
        }
    }

    /**
     * Subclasses return the activity to open once permissions are settled.
     */
    abstract fun getNextActivity(): Class<*>

    private fun startNavigation(nextActivity: Class<*>) {
        val locale = mIxdarixPrefs.getLocale(baseContext)
        // The locale is applied only when the stored string is not empty; otherwise the system
        // locale stays.
        if (locale != "") {
            val config = resources.configuration
            val newLocale = Locale(locale)
            Locale.setDefault(newLocale)
            config.setLocale(newLocale)
            // The configuration is updated before the next activity starts, so that activity loads
            // its resources in the chosen language.
            resources.updateConfiguration(config, resources.displayMetrics)
        }
        val intent = Intent(this@SplashActivity, nextActivity)
        startActivity(intent)
        // Finishing removes the splash screen from the back stack, so Back does not return to it.
        finish()
    }

    private fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        // Before API 23, permissions are granted at install time, so the method returns true
        // without checking.
        val isM: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        if (isM) {
            for (permission in permissions) {
                if (
                    ActivityCompat.checkSelfPermission(
                        context,
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return false
                }
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            loopPermissions(permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun loopPermissions(permissions: Array<String>, grantResults: IntArray) {
        var proceed = true
        // Granted entries are skipped. Only the first denied permission decides the outcome,
        // because the loop breaks right after handling it.
        for ((index, permission) in permissions.withIndex()) {
            // Check if permission is granted
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                continue
            }
            // The system still allows a rationale, so the user can be asked again. For example,
            // grants of [GRANTED, DENIED] with a rationale for the second give proceed = false,
            // and askPermissions runs again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                //try again to get permissions
                proceed = false
            } else {
                // The denial is final here, so the user only gets a styled toast and proceed stays
                // true. Navigation goes ahead even without the permission.
                Log.d(tag, "permission $permission")
                val toast = Toast.makeText(
                    this,
                    getString(R.string.error_permission),
                    Toast.LENGTH_LONG
                )
                val view: View? = toast.view
                view!!.background.setTint(ContextCompat.getColor(this, R.color.dark_bg))
                val text: TextView = view.findViewById(android.R.id.message) as TextView
                text.setTextColor(ContextCompat.getColor(this, R.color.white_text))
                text.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.fulltransparent
                    )
                )
                toast.show()
            }
            break
        }

        if (proceed) {
            startNavigation(getNextActivity())
        } else {
            askPermissions()
        }
    }
}
