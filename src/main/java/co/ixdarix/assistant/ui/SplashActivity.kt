/*
 * Shows a splash layout and sends the user on to the first real screen. onCreate locks the screen
 * orientation and builds a service from the Retrofit client, then checkLogin starts LoginActivity
 * or FindActivity based on whether a token is stored.
 */
package co.ixdarix.assistant.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import co.ixdarix.assistant.R
import co.ixdarix.core.data.api.server.IxdarixServices
import co.ixdarix.core.data.api.server.RetrofitClient
import co.ixdarix.core.data.repository.OAuthRepository

class SplashActivity : AppCompatActivity() {
    val tag = "splashtag"

    private lateinit var ixdarixServices: IxdarixServices


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Fixes the screen to whatever orientation it is in at this moment.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED

        ixdarixServices = RetrofitClient.getClient(applicationContext).create(
            IxdarixServices::class.java
        )
        checkLogin()

    }

    // Routes to login when no token is stored, otherwise straight to the main screen
    private fun checkLogin() {
        val isAuthenticated = OAuthRepository.hasToken()
        Log.d("assistantlogtag", "checkLogin has token $isAuthenticated")

        val intent: Intent = if (!isAuthenticated) {

            Intent(applicationContext, LoginActivity::class.java)

        } else {

            Intent(applicationContext, FindActivity::class.java)

        }
        startActivity(intent)
        // Finishing removes the splash from the back stack, so pressing Back on the next screen
        // does not return here.
        finish()
    }
}
