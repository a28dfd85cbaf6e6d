/*
 * Shows the login screen and starts OAuth sign-in in a Custom Tab. After the first resume it
 * builds the Retrofit client and service and then wires the views. The login button opens an
 * authorization link from OAuthRepository, and the forgot-password button opens a fixed reset
 * page. The screen follows the repository's shared login LiveData, so a SUCCESS from any source
 * moves on to FindActivity, while FAILURE and LOADING only show or hide the error text.
 */
package co.ixdarix.assistant.ui

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import co.ixdarix.assistant.R
import co.ixdarix.assistant.utils.AssistantUtils
import co.ixdarix.core.data.api.server.IxdarixRequest
import co.ixdarix.core.data.api.server.IxdarixServices
import co.ixdarix.core.data.api.server.RetrofitClient
import co.ixdarix.core.data.repository.OAuthRepository

import retrofit2.Retrofit

class LoginActivity : AppCompatActivity() {

    private lateinit var retrofit : Retrofit
    private lateinit var ixdarixServices : IxdarixServices

    private val TAG = "logintag"

    /**
     * Built lazily on first use, when the activity can resolve its colors. NO_HISTORY keeps the
     * Custom Tab out of the back stack once the user leaves it, and both flags go on the same
     * intent that launchUrl uses.
     */
    private val customTabs: CustomTabsIntent by lazy {
        CustomTabsIntent.Builder()
            .setToolbarColor(
                ContextCompat.getColor(
                    this@LoginActivity,
                    R.color.dark_bg
                )
            ).setShowTitle(true)
            .build().apply {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // The block runs only once the lifecycle reaches RESUMED, so the lateinit client fields
        // stay uninitialized and the views stay unwired until then.
        lifecycleScope.launchWhenResumed {
            retrofit = RetrofitClient.getClient(this@LoginActivity)
            ixdarixServices = retrofit.create(IxdarixServices::class.java)
            initView()
        }
    }

    private fun initView(){
        findViewById<TextView>(R.id.loginVersionTV).text = AssistantUtils.getAssistantVersion()
        findViewById<Button>(R.id.loginB).run {
            setOnClickListener {
                this@LoginActivity.findViewById<TextView>(R.id.errorCredentials).visibility = View.GONE
                // A null link falls through to the styled error toast; a non-null one opens the
                // Custom Tab and returns early, so the toast never follows a launch.
                val authLink = OAuthRepository.generateAuthLink(AssistantUtils.OAUTH_CLIENT_ID, AssistantUtils.OAUTH_REDIRECT_URL)
                authLink?.let {
                    customTabs.launchUrl(this@LoginActivity, Uri.parse(it))
                    return@setOnClickListener
                }
                // error toast styled with the app colors
                val toast = Toast.makeText(this@LoginActivity, "ERROR link null", Toast.LENGTH_LONG)
                val toastView = toast.view!!
                toastView.background.setTint(ContextCompat.getColor(this@LoginActivity, co.ixdarix.core.R.color.dark_bg))
                val message = toastView.findViewById<TextView>(android.R.id.message)
                message.setTextColor(ContextCompat.getColor(this@LoginActivity, co.ixdarix.core.R.color.white_text))
                message.setBackgroundColor(ContextCompat.getColor(this@LoginActivity, co.ixdarix.core.R.color.fulltransparent))
                toast.show()
            }
        }

        findViewById<Button>(R.id.forgotPasswordB).run {
            setOnClickListener {
                customTabs.launchUrl(
                    this@LoginActivity,
                    Uri.parse("https://portal.vendor.example/password/reset#/")
                )
            }
        }
        // The observer is tied to this activity's lifecycle, so values arrive only while it is at
        // least started, and it is dropped on destroy.
        val loginInfo = OAuthRepository.getCurrentLoginInfo()
        loginInfo.observe(this@LoginActivity) { request ->
            Log.d(TAG, "observing")
            when (request) {
                is IxdarixRequest.SUCCESS -> {
                    Log.d("assistantlogtag", "Login starting find activity")
                    // Detached before navigating, so no later value of the shared LiveData can
                    // reach this finishing activity and start FindActivity a second time.
                    loginInfo.removeObservers(this@LoginActivity)
                    val intent = Intent(applicationContext, FindActivity::class.java)
                    startActivity(intent)
                    finish()
                }
                is IxdarixRequest.FAILURE -> {
                    // The error text stays visible until the next login click or a LOADING value
                    // hides it.
                    findViewById<TextView>(R.id.errorCredentials).text = request.text
                    findViewById<TextView>(R.id.errorCredentials).visibility = View.VISIBLE
                }

                is IxdarixRequest.LOADING -> {
                    findViewById<TextView>(R.id.errorCredentials).visibility = View.GONE
                }
            }
        }
    }

}
