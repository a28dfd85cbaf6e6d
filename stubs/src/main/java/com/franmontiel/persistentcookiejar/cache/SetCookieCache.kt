// Stand-in replacement for PersistentCookieJar (com.franmontiel.persistentcookiejar): only the
// members this app calls, written for this project because the library is not served by Maven here.
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

/** The cookies in memory, one per identity (name, domain, path, secure, host-only); a newer one replaces the older. */
class SetCookieCache {
    private val cookies = LinkedHashMap<String, Cookie>()

    @Synchronized fun addAll(newCookies: Collection<Cookie>) {
        for (c in newCookies) cookies[identity(c)] = c
    }

    @Synchronized fun remove(cookie: Cookie) { cookies.remove(identity(cookie)) }

    @Synchronized fun snapshot(): List<Cookie> = cookies.values.toList()

    @Synchronized fun clear() = cookies.clear()

    companion object {
        fun identity(c: Cookie): String =
            "${c.name()}|${c.domain()}|${c.path()}|${c.secure()}|${c.hostOnly()}"
    }
}
