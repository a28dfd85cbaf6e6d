// Stand-in replacement for PersistentCookieJar (com.franmontiel.persistentcookiejar): only the
// members this app calls, written for this project because the library is not served by Maven here.
package com.franmontiel.persistentcookiejar.persistence

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Cookies kept in one SharedPreferences file: a key per cookie identity
 * ("http(s)://domain/path|name"), the value the cookie's Set-Cookie string.
 */
class SharedPrefsCookiePersistor(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Every stored cookie that still parses (expired ones included; the jar drops them). */
    fun loadAll(): List<Cookie> = prefs.all.mapNotNull { (key, value) ->
        val url = HttpUrl.parse(key.substringBefore('|'))
        if (url == null || value !is String) null else Cookie.parse(url, value)
    }

    fun saveAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        for (c in cookies) editor.putString(key(c), c.toString())
        editor.apply()
    }

    fun removeAll(cookies: Collection<Cookie>) {
        val editor = prefs.edit()
        for (c in cookies) editor.remove(key(c))
        editor.apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private fun key(c: Cookie): String =
        (if (c.secure()) "https" else "http") + "://" + c.domain() + c.path() + "|" + c.name()

    companion object {
        const val PREFS_NAME = "CookiePersistence"
    }
}
