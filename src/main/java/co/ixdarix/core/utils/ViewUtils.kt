/*
 * Adds Kotlin extensions for common Android UI tasks: fading and toggling view visibility, tinting
 * buttons, images and menu icons, showing a two-button dialog, styling a toast, reacting to Enter
 * and setting text from a coroutine. Most receivers are nullable, and a null receiver makes the
 * call do nothing.
 */
package co.ixdarix.core.utils

import android.content.Context
import android.os.Build
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import co.ixdarix.core.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Extension function to Animate Fade In Fade Out
 */
fun View.animateFade(visible: Boolean) {
    if (visible) {
        // Alpha is reset to 0 before the view is shown, so the fade starts from fully transparent
        // even if an earlier fade was cut short.
        alpha = .0f
            //setting fade in
        visibility = View.VISIBLE
        animate().alpha(1.0f)

    } else {
        //setting fade out, the view goes once it has faded
        alpha = 1.0f
        // Visibility becomes GONE only when the animation ends, so the view stays laid out while
        // it fades.
        animate().alpha(.0f).withEndAction { visibility = View.GONE }
    }
}

/**
 * Change View Visibility points to `View.VISIBLE`
 */
fun View?.visible() {
    this?.visibility = View.VISIBLE
}

/**
 * Change View Visibility points to `View.GONE`
 */
fun View?.gone() {
    this?.visibility = View.GONE
}

fun View?.invisible() {
    this?.visibility = View.INVISIBLE
}

fun Button?.tint(context: Context, @ColorRes colorRes: Int) {
    this?.backgroundTintList =
        ContextCompat.getColorStateList(context, colorRes)
}

fun ImageView?.tint(context: Context, @ColorRes colorRes: Int) {
    this?.imageTintList = ContextCompat.getColorStateList(context, colorRes)
}

fun MenuItem?.tint(context: Context, @ColorRes colorRes: Int) {
    // iconTintList exists only from API 26 (Android O); on older versions the call does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        this?.iconTintList = ContextCompat.getColorStateList(context, colorRes)
    }
}

fun Context.showSimpleDialog(
    cancellable: Boolean = true,
    title: String,
    message: String? = null,
    positiveButtonText: String,
    negativeButtonText: String,
    negativeAction: () -> Unit = {},
    positiveAction: () -> Unit
) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveButtonText) { _, _ ->
            positiveAction()
        }.setNegativeButton(negativeButtonText) { _, _ ->
            negativeAction()
        }.show().apply {
            // Cancelability is applied to the already shown dialog rather than through the
            // builder.
            setCancelable(cancellable)
        }
}

fun Context?.toast(text: String?, duration: Int = Toast.LENGTH_LONG) {
    if (this == null) return
    // A null text becomes the string "null" through toString().
    val toast = Toast.makeText(this, text.toString(), duration)
    // for custom design
    val view = toast.view!!
    view.background.setTint(ContextCompat.getColor(this, R.color.dark_bg))
    val textView = view.findViewById<TextView>(android.R.id.message)!!
    textView.setTextColor(ContextCompat.getColor(this, R.color.white_text))
    textView.setBackgroundColor(
        ContextCompat.getColor(
            this,
            R.color.fulltransparent
        )
    )
    toast.show()
}

fun EditText?.onEnterPressed(action: () -> Unit) {
    // Returns true only for Enter key-down, consuming it; key-up and other keys fall through, and
    // any earlier key listener is replaced.
    this?.setOnKeyListener { _, keyCode, event ->
        if ((event.action == KeyEvent.ACTION_DOWN) &&
            (keyCode == KeyEvent.KEYCODE_ENTER)
        ) {
            action()
            true
        } else false
    }
}

fun TextView.setText(s: String, coroutineScope: CoroutineScope) {
    // Launching on the main dispatcher lets callers on background threads set the text; it is
    // applied once the main thread runs the coroutine.
    coroutineScope.launch(Dispatchers.Main) { this@setText.text = s }
}
