// Stand-in replacement for PersistentCookieJar (com.franmontiel.persistentcookiejar): only the
// members this app calls, written for this project because the library is not served by Maven here.
package com.franmontiel.persistentcookiejar

import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * An OkHttp CookieJar that keeps cookies in [cache] and the persistent ones (those with an
 * expiry) in [persistor]; the stored cookies are loaded on construction, expired ones dropped.
 */
class PersistentCookieJar(
    private val cache: SetCookieCache,
    private val persistor: SharedPrefsCookiePersistor,
) : CookieJar {

    init {
        loadPersisted()
    }

    @Synchronized override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val (expired, live) = cookies.partition(::isExpired)
        expired.forEach(cache::remove)
        persistor.removeAll(expired)
        cache.addAll(live)
        persistor.saveAll(live.filter { it.persistent() })
    }

    @Synchronized override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val (expired, live) = cache.snapshot().partition(::isExpired)
        expired.forEach(cache::remove)
        persistor.removeAll(expired)
        return live.filter { it.matches(url) }
    }

    /** Forgets the session cookies (those without an expiry): memory is reloaded from the persisted ones. */
    @Synchronized fun clearSession() {
        cache.clear()
        loadPersisted()
    }

    /** Empties memory and the persisted store. */
    @Synchronized fun clear() {
        cache.clear()
        persistor.clear()
    }

    private fun loadPersisted() {
        val (expired, live) = persistor.loadAll().partition(::isExpired)
        persistor.removeAll(expired)
        cache.addAll(live)
    }

    private fun isExpired(c: Cookie) = c.expiresAt() < System.currentTimeMillis()
}
