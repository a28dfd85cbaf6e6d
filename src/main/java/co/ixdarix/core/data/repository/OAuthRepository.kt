/*
 * Keeps the app's login state in one LiveData of IxdarixRequest<User>, which starts at LOADING and
 * which every method here writes to. Sign-in is a PKCE flow. generateAuthLink stores a
 * verifier/challenge pair in preferences and builds the authorize link. login later reads that
 * pair back, trades the returned code for an access token, saves the token and calls fetchUser,
 * which loads the user and picks its current team. checkLoginOrFetch restores a session from a
 * saved token, changeTeam and getTeamId act only on a SUCCESS state, and logout clears preferences
 * and cookies after a 200 reply.
 */
package co.ixdarix.core.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.ixdarix.core.CoreApp
import co.ixdarix.core.R
import co.ixdarix.core.data.api.server.IxdarixRequest
import co.ixdarix.core.data.api.server.IxdarixServices
import co.ixdarix.core.data.api.server.RetrofitClient
import co.ixdarix.core.data.entity.OauthCodes
import co.ixdarix.core.data.entity.OauthPayloadPKCE
import co.ixdarix.core.data.entity.OauthResponse
import co.ixdarix.core.data.entity.RouteFilterState
import co.ixdarix.core.data.entity.Team
import co.ixdarix.core.data.entity.User
import co.ixdarix.core.utils.generateCodeChallenge256
import co.ixdarix.core.utils.generateCodeVerifier
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object OAuthRepository {
    private val app = CoreApp.get()
    private const val TAG = "OAuthRepositorylogtag"
    /**
     * Last PKCE pair read or written; login reloads it from preferences and does not rely on this
     * field.
     */
    private var oauthCodes: OauthCodes? = null
    /**
     * Built on first use, so no client is created until the first network call.
     */
    private val mIxdarixServices: IxdarixServices by lazy { RetrofitClient.getClient(app).create(IxdarixServices::class.java) }


    /**
     * Starts at LOADING, so observers see a pending state until a check or login settles it.
     */
    private val mLoginRequest: MutableLiveData<IxdarixRequest<User>> = MutableLiveData<IxdarixRequest<User>>().apply { value = IxdarixRequest.LOADING }

    /**
     * To get current login info
     ***/
    fun getCurrentLoginInfo(): LiveData<IxdarixRequest<User>> {
        return mLoginRequest
    }


    /**
     * Do we have accessToken saved?
     * if not, tell the caller that this user is not logged in
     * if yes
     * Fetch the user and set the mLoginRequest
     * ***/
    fun checkLoginOrFetch() {
        mLoginRequest.value = IxdarixRequest.LOADING
        val accessToken = IxdarixSharedPrefsImpl.getAccessToken(app)
        // An empty token counts as logged out, and no request is made.
        if (accessToken == null || accessToken.isEmpty()) {
            mLoginRequest.value = IxdarixRequest.FAILURE("Not logged in")
        } else fetchUser()
    }


    /**
     * Same token test as checkLoginOrFetch, but it leaves mLoginRequest untouched.
     */
    fun hasToken(): Boolean {
        val accessToken = IxdarixSharedPrefsImpl.getAccessToken(app)
        return !(accessToken == null || accessToken.isEmpty())
    }

    internal fun fetchUser() {
        mLoginRequest.value = IxdarixRequest.LOADING
        val call = mIxdarixServices.fetchCurrentUser()
        call.enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: Response<User>) {
                // Any non-2xx reply ends as FAILURE without reading the body.
                if (!response.isSuccessful) {
                    mLoginRequest.value = IxdarixRequest.FAILURE(app.getString(R.string.error_cant_get_user))
                    return
                }
                val user = response.body()

                // Check if we have a selected team:
                val teamName = IxdarixSharedPrefsImpl.getUserTeamName(app)
                // If several teams share the saved name, the last one wins: teams
                // [(3,"A"),(7,"A")] with saved "A" gives 7. No match, no saved name or no teams
                // gives -1.
                val savedTeamId:Int = user?.teams?.lastOrNull { it.name == teamName }?.id ?: -1

                if (savedTeamId != -1 && teamName != null) {
                    user?.currentTeam = Team(savedTeamId, teamName)
                } else {
                    // Falls back to the first team. A user with no teams, or a null body, ends as
                    // FAILURE.
                    val firstTeamName = user?.teams?.getOrNull(0)?.name
                    val firstTeamId = user?.teams?.getOrNull(0)?.id
                    if (firstTeamId == null || firstTeamName == null) {
                        mLoginRequest.value = IxdarixRequest.FAILURE(app.getString(R.string.error_cant_get_user))
                        return
                    }

                    user?.currentTeam = Team(firstTeamId, firstTeamName)

                    // Saving the name lets the next fetchUser restore this team.
                    IxdarixSharedPrefsImpl.setUserTeamName(app, firstTeamName)
                }

                mLoginRequest.value = IxdarixRequest.SUCCESS(user)
            }

            override fun onFailure(call: Call<User>, t: Throwable) {
                mLoginRequest.value = IxdarixRequest.FAILURE(app.getString(R.string.error_cant_get_user))
            }
        })
    }


    fun changeTeam(selectedTeamName: String?): Boolean {
        val currentRequest = mLoginRequest.value
        // Any state other than SUCCESS is replaced by FAILURE, so observers see a logged-out
        // state.
        if (currentRequest !is IxdarixRequest.SUCCESS) {
            mLoginRequest.value = IxdarixRequest.FAILURE("Not logged in, can't change team")
            return false
        }
        val user = currentRequest.data
        // Route filters are reset before the name is checked, so an unknown name also clears them.
        user?.routeFilterState = RouteFilterState()

        val selectedTeamId:Int = user?.teams?.lastOrNull { it.name == selectedTeamName }?.id ?: -1
        // An unknown name replaces the SUCCESS state with FAILURE, and the user drops out of the
        // state.
        if (selectedTeamId == -1) {

            mLoginRequest.value = IxdarixRequest.FAILURE("Invalid team, please retry")
            return false
        }

        // Changes the existing currentTeam in place; if currentTeam is null, neither field is set.
        user?.currentTeam?.name = selectedTeamName
        user?.currentTeam?.id = selectedTeamId
        IxdarixSharedPrefsImpl.setUserTeamName(app, selectedTeamName)
        // A new SUCCESS wrapper around the same user, so observers are notified of the change.
        mLoginRequest.value = IxdarixRequest.SUCCESS(user)
        return true
    }

    fun getTeamId(): Int? {
        val currentRequest = mLoginRequest.value
        if (currentRequest !is IxdarixRequest.SUCCESS) {
            return null
        }
        val user = currentRequest.data
        // Null when not logged in or when no current team is set.
        return user?.currentTeam?.id
    }



    fun generateAuthLink(clientId: Int, redirectUri: String): String? {
        return try {

            // A fresh pair is made on every call, even when a stored pair replaces it.
            val codeVerifier = generateCodeVerifier()
            val codeChallenge256 = generateCodeChallenge256(codeVerifier)

            // A pair already stored in preferences takes precedence over the one just generated.
            // It is persisted because login() reads the verifier from preferences, not from this
            // field. The link carries the challenge of the pair that is kept, so that the
            // exchange with its verifier succeeds.
            oauthCodes = IxdarixSharedPrefsImpl.getOAuthCodes(app) ?: OauthCodes(codeChallenge256, codeVerifier)
            IxdarixSharedPrefsImpl.setOAuthCodes(app, oauthCodes!!)
            "https://portal.service.example/oauth/authorize/?" +
                    "client_id=" + clientId +
                    "&response_type=code" +
                    "&redirect_uri=" + redirectUri +
                    "&code_challenge=" + oauthCodes!!.challenge +
                    "&code_challenge_method=S256"
        } catch (e: Exception) {
            // Any exception from generating the pair or from preferences gives null instead of a
            // link.
            null
        }
    }

    fun login(code: String, clientId: Int, redirectUri: String) {
        // As checkLoginOrFetch and fetchUser do: a FAILURE of an earlier try is not this one's.
        mLoginRequest.value = IxdarixRequest.LOADING
        oauthCodes = IxdarixSharedPrefsImpl.getOAuthCodes(app)
        oauthCodes?.authCode = code

        // No stored pair means generateAuthLink was not called or its pair was already used.
        if (oauthCodes?.verifier == null) {
            mLoginRequest.value = IxdarixRequest.FAILURE("No code verifier")
            return
        }
        val payload = OauthPayloadPKCE(
                code_verifier = oauthCodes?.verifier!!,
                redirect_uri = redirectUri,
                code = oauthCodes?.authCode!!,
                client_id = clientId
        )
        // The pair is removed before the request, so each pair serves one exchange, and a retry
        // needs a new link.
        IxdarixSharedPrefsImpl.setOAuthCodes(app, null)

        val call = mIxdarixServices.getAccessTokenPKCE(payload)

        call.enqueue(object : Callback<OauthResponse> {
            override fun onResponse(call: Call<OauthResponse>, response: Response<OauthResponse>) {
                // Only 200 counts as success. A missing body would store a null token before
                // fetchUser runs.
                if (response.code() == 200) {
                    IxdarixSharedPrefsImpl.setAccessToken(app, response.body()?.access_token)
                    fetchUser()

                } else if (response.code() == 400) {
                    // 400 is reported as a credentials error; other codes get the general login
                    // error.
                    mLoginRequest.value = IxdarixRequest.FAILURE(app.getString(R.string.error_credentials_login))
                } else {
                    mLoginRequest.value = IxdarixRequest.FAILURE(app.getString(R.string.error_login))
                }
            }

            override fun onFailure(call: Call<OauthResponse>, t: Throwable) {
                mLoginRequest.value = IxdarixRequest.FAILURE(app.getString(R.string.error_login))
            }

        })
    }

    fun logout() {
        val call = mIxdarixServices.logout()
        // The state is not set to LOADING while this request runs.
        call.enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                mLoginRequest.value = IxdarixRequest.FAILURE(app.getString(R.string.error_logout))
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.code() == 200) {
                    // Clears the whole preferences file, including the token and the saved team
                    // name.
                    IxdarixSharedPrefsImpl.clearPreferences(app)
                    RetrofitClient.clearCookies(app)
                    // FAILURE is the state that stands for logged out.
                    mLoginRequest.value = IxdarixRequest.FAILURE("Logged out")
                } else {
                    // A non-200 reply keeps the preferences and cookies, so the saved token
                    // remains.
                    mLoginRequest.value = IxdarixRequest.FAILURE(app.getString(R.string.error_logout))
                }
            }
        })
    }

}
