package co.ixdarix.assistant.ui

import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import co.ixdarix.assistant.R
import co.ixdarix.assistant.utils.AssistantUtils
import co.ixdarix.core.data.api.server.IxdarixRequest
import co.ixdarix.core.data.repository.OAuthRepository

class RedirectActivity : AppCompatActivity() {

    private val TAG = "RedirectActivityTag"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redirect)
        // The observer is attached before login starts, so its state changes are seen. Only
        // SUCCESS and FAILURE close the activity (Login shows the error), LOADING is just logged.
        val loginInfo = OAuthRepository.getCurrentLoginInfo()
        loginInfo.observe(this@RedirectActivity) {
            when (it) {
                is IxdarixRequest.LOADING -> {
                    Log.d(TAG, "onCreate: Loading")
                }
                is IxdarixRequest.FAILURE -> {
                    Log.d(TAG, "onCreate: FAilure ${it.text}")
                    finish()
                }
                is IxdarixRequest.SUCCESS -> {
                    loginInfo.run {
                        removeObservers(this@RedirectActivity)
                    }
                    Log.d(TAG, "onCreate: SUCCESS")
                    finish()
                }
            }
        }

        val data = intent.data
        data?.toString()?.let {
            try {
                // For example, "co.ixdarix.assistant:/oidc_callback?code=abc&state=1" gives "abc";
                // a redirect without a code ends here. The client id and redirect URI must match
                // those used in LoginActivity.
                val code = Uri.parse(it).getQueryParameter("code") ?: return@let finish()
                OAuthRepository.login(code, AssistantUtils.OAUTH_CLIENT_ID, AssistantUtils.OAUTH_REDIRECT_URL)
                Log.d(TAG, "logging in")
            } catch (e: Exception) {
                finish()
            }
        } ?: finish()
    }
}
