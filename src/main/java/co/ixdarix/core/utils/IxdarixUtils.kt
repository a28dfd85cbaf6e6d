/*
 * Shared helpers for the app: key strings for broadcasts, intents and arguments, a
 * case-insensitive contains check, in-place edits to lists held in LiveData, bridges from RxJava
 * to LiveData, coroutines and a background thread, and small string, clipboard and number
 * formatting tools. Most of the string helpers return an empty string rather than throwing. The
 * LiveData list helpers change the current list first and then re-post it. One shared Gson
 * instance does the JSON round trip in castWithJson.
 */
package co.ixdarix.core.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.toLiveData as publisherToLiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.DecimalFormat
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

//Broadcasts
const val BROADCAST_INTENT_VPN = "broadcast_intent_zerotier_vpn"
const val BROADCAST_VPN_TURN_ON_IF_OFFLINE = "broadcast_intent_zt_on_if_offline"
const val BROADCAST_VPN_TURN_OFF = "broadcast_intent_zt_off"
const val BROADCAST_VPN_TURN_ON = "broadcast_intent_zt_on"

//Intents
const val INTENT_TEAM_ID = "teamId"
const val INTENT_SESSION_ID = "sessionId"
const val INTENT_SIMULATION = "INTENT_SIMULATION"
const val INTENT_USER = "ixdarixUser"
const val INTENT_DRIVER = "ixdarixDriver"
const val INTENT_ROUTE_ID = "route_id"
const val INTENT_RESUME = "resume"
const val INTENT_ROUTE_OR_SESSION = "route_or_session"
const val INTENT_WEB_TITLE = "web_title"
const val INTENT_WEB_URL = "web_url"

//Arguments
const val ARG_USER = "user"
const val ARG_IS_DARK_THEME = "arg_is_dark_theme"
const val ARG_WARNING_ADD = "arg_add_extra_warning"
const val ARG_DRIVER_DATA = "arg_driver_data"

/**
 * Keeps at most two decimals and drops trailing zeros, so 3.456 gives "3.46" and 1.50 gives "1.5";
 * the decimal separator follows the default locale.
 */
private val twoDF = DecimalFormat("#.##")
/**
 * Public because the public inline castWithJson cannot reach a private declaration.
 */
val gson = Gson()


/**
 * False if either argument is null; both sides are lowercased with the default locale, so
 * contains("Hello", "ELL") is true.
 */
fun contains(s1: String?, s2: String?) : Boolean {
    var result = false
    if (s1 != null && s2 != null) {
        result = s1.lowercase(Locale.getDefault()).contains(s2.lowercase(Locale.getDefault()))
    }
    return result
}

/**
 * Replaces in place, so index must be in 0 until size, and observers get the same list instance
 * back; a null item, or a LiveData with no list yet, does nothing.
 */
fun <T> MutableLiveData<ArrayList<T>>.changeItem(item: T?, index: Int) {
    if (item != null) {
        this.value?.set(index, item)
        // postValue lets this run off the main thread, but delivery is deferred, so several calls
        // before the next main-thread pass reach observers as a single update.
        value?.let { postValue(it) }
    }
}
/**
 * Index may equal size to append; a null item, or a LiveData with no list yet, does nothing.
 */
fun <T> MutableLiveData<ArrayList<T>>.addItem(item: T?, index: Int) {
    if (item != null) {
        this.value?.add(index, item)
        value?.let { postValue(it) }
    }
}

/**
 * The import is renamed so it does not clash with this extension's own name; LATEST keeps only the
 * newest item when the LiveData falls behind.
 */
fun <T> Observable<T>.toLiveData(backPressureStrategy: BackpressureStrategy = BackpressureStrategy.LATEST) = this.toFlowable(backPressureStrategy).publisherToLiveData()

/**
 * Despite the name, computation runs on RxJava's single shared background thread, so calls queue
 * one after another; ui then runs on the main thread. If computation throws, ui is skipped and the
 * error goes to RxJava's global handler.
 */
fun runOnComputationThread(
    computation: () -> Unit,
    ui: () -> Unit = { }
) = Single.fromCallable {
    computation()
}
    .subscribeOn(Schedulers.single())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe { _ ->
        ui()
    }


/**
 * Each emission starts a new coroutine that runs function; the emitted value is ignored and
 * launches are not awaited, so runs can overlap. Disposing stops new launches but does not cancel
 * the ones already started.
 */
fun <T> Observable<T>.subscribeOnCoroutine(
    scope: CoroutineScope,
    dispatcher: CoroutineDispatcher,
    function: suspend () -> Unit
): Disposable {
    return subscribe {
        scope.launch(dispatcher) {
            function()
        }
    }
}

/**
 * Any invalid range yields "", e.g. "abc".substringSafe(1, 5).
 */
fun String.substringSafe(fromIndex: Int, toIndex: Int): String {
    return try {
        substring(fromIndex, toIndex)
    } catch (e: Exception) {
        ""
    }
}

/**
 * With no slash, lastIndexOf gives -1, so the start is 0 and the whole path comes back;
 * "a/b/c.txt" gives "c.txt".
 */
fun getFileNameFromPath(filepath: String): String {
    return try {
        filepath.substring(filepath.lastIndexOf("/") + 1)
    } catch (e: Exception) {
        filepath
    }
}

/**
 * Splits the text from the last occurrence of fromString into word-character runs, e.g. ("id: 4
 * name: bob", "name", 1) gives "bob"; a wordIndex past the last word throws.
 */
fun getItemFromString(rawText: String, fromString: String, wordIndex: Int): String {
    return if (rawText.contains(fromString)) {
        val text = rawText.substring(rawText.lastIndexOf(fromString))
        val allMatches = ArrayList<String>()
        val m = Pattern.compile("\\w+").matcher(text)
        while (m.find()) {
            allMatches.add(m.group())
        }
        allMatches[wordIndex]
    } else {
        ""
    }
}

/**
 * A colon follows every second character except at the end: "AABBCC" gives "AA:BB:CC" and "ABC"
 * gives "AB:C".
 */
fun addColonsToDeviceSerial(serial: String): String {
    var serialFormatted = ""
    var count = 0
    serial.forEachIndexed { index, c ->
        serialFormatted += c
        count++
        if(count%2 == 0 && count < serial.length) serialFormatted += ":"
    }
    return serialFormatted
}

/**
 * Null gives ""; "FIRST_NAME" gives "First name" with upFirstLetter, otherwise "FIRST NAME".
 */
fun fieldToReadable(field: String?, upFirstLetter: Boolean): String {
    return field?.replace("_", " ")?.let { newField ->
        if(upFirstLetter) newField.substring(0, 1).uppercase(Locale.getDefault()) + newField.substring(1).lowercase(Locale.getDefault()) else newField
    } ?: ""
}

fun copyToClipboard(context: Context, text: String) {
    val clipboard = ContextCompat.getSystemService(context, ClipboardManager::class.java)
    // The text is used as both the clip label and its content; nothing is copied if the service is
    // unavailable.
    val clip = ClipData.newPlainText(text, text)
    clipboard?.setPrimaryClip(clip)
}

fun twoDecimalFormat(double: Number): String = twoDF.format(double)

// Converts an object to T through a JSON round trip; null if the conversion fails
inline fun <reified T> castWithJson(original: Any?): T? {
    var result: T? = null
    try {
        val json = gson.toJson(original)
        // T::class.java drops T's own type arguments, so a generic target such as a List gets
        // Gson's default element types.
        result = gson.fromJson(json, T::class.java)
    } catch (e: Exception) {
    }
    return result
}

/**
 * The delay is cut to whole milliseconds by toLong, and if the scope is cancelled during the
 * delay, action never runs.
 */
inline fun LifecycleCoroutineScope.launchDelayed(ms: Number, crossinline action: () -> Unit) {
    this.launch {
        delay(ms.toLong())
        action()
    }
}

/**
 * Calling this on the result of a when makes that when an expression, so the compiler requires
 * every case to be covered.
 */
fun Unit.exhaustive() {
}
