/*
 * Keeps session values, the chosen locale and OAuth codes in shared preferences through the
 * SharedPrefsRepository helpers. The keys are top-level constants, so other code can refer to
 * them. The OAuth codes are stored as a single JSON string, and reading them back yields null on
 * absence or parse failure.
 */
package co.ixdarix.core.data.repository

import android.content.Context
import androidx.core.os.ConfigurationCompat
import co.ixdarix.core.data.entity.OauthCodes
import co.ixdarix.core.utils.gson

const val PREF_USER_TEAM_NAME = "user_team_name"
const val PREF_ACCESS_TOKEN = "access_token"
const val PREF_LOCALE = "PREF_LOCALE"
const val PREF_OAUTH = "PREF_OAUTH"

object IxdarixSharedPrefsImpl: SharedPrefsRepository() {

	/**
	 * Session
	 */
	fun getAccessToken(context: Context) = getPrefs(context)?.getString(PREF_ACCESS_TOKEN, "")
	/**
	 * With SharedPreferences, putting a null string removes the key, so later reads give the
	 * default of an empty string.
	 */
	fun setAccessToken(context: Context, token: String?) {
		edit(context)?.putString(PREF_ACCESS_TOKEN, token)?.apply()
	}

	/**
	 * Returns null when no team has been stored or no prefs object is available.
	 */
	fun getUserTeamName(context: Context) = getPrefs(context)?.getString(PREF_USER_TEAM_NAME, null)
	fun setUserTeamName(context: Context, selectedTeamName: String?) {
		edit(context)?.putString(PREF_USER_TEAM_NAME, selectedTeamName)?.apply()
	}

	/**
	 * Globalization
	 */
	fun getLocale(context: Context) = getPrefs(context)?.getString(PREF_LOCALE, ConfigurationCompat.getLocales(context.applicationContext.resources.configuration)[0].language)
			?: ConfigurationCompat.getLocales(context.applicationContext.resources.configuration)[0].language
	/**
	 * A stored code takes priority over the language of the device's first configured locale,
	 * which getLocale otherwise returns.
	 */
	fun setLocale(context: Context, selectedLocale: String) {
		edit(context)?.putString(PREF_LOCALE, selectedLocale)?.apply()
	}

    /**
     * OAuth Codes.
     */
    fun getOAuthCodes(context: Context): OauthCodes? {
        // A missing entry gives null, which Gson turns into a null result.
        val oAuthValues = getPrefs(context)?.getString(PREF_OAUTH, null)
        return try {
            gson.fromJson(oAuthValues, OauthCodes::class.java)
        } catch (e: Exception) {
            null
        }
    }
    fun setOAuthCodes(context: Context, oauthCodes: OauthCodes?) {
        // A null argument is stored as the JSON text "null", which getOAuthCodes reads back as
        // null.
        val prefValue = gson.toJson(oauthCodes)
        edit(context)?.putString(PREF_OAUTH, prefValue)?.apply()
    }
}
