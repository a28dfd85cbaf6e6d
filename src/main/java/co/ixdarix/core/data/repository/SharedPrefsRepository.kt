/*
 * Gives subclasses one private SharedPreferences file, IXDARIX_PREFS, through helpers that accept
 * a null context and do nothing with it.
 */
package co.ixdarix.core.data.repository

import android.content.Context
import android.content.SharedPreferences

const val IXDARIX_PREFS = "captepreferences"

abstract class SharedPrefsRepository {

    fun debugPrintAll(context: Context): String {
        var text = ""
        // One line per entry, as key, tab, dash, tab, value; empty text when there is no context.
        getPrefs(context)?.all?.entries?.forEach { entry->
            text += "\n" + entry.key  + " \t-\t " + entry.value
        }
        return text
    }
    fun getPrefs(ctx: Context?) : SharedPreferences? {
        return ctx?.getSharedPreferences(IXDARIX_PREFS, Context.MODE_PRIVATE)
    }


    fun edit(ctx: Context?): SharedPreferences.Editor? {
        return getPrefs(ctx)?.edit()
    }

    fun clearPreferences(context: Context) {
        // apply writes in the background, so the clear is not awaited.
        edit(context)?.clear()?.apply()
    }
}
