/*
 * Click handler for a row's NFC MAC action. With no device it shows a styled long toast saying no
 * device was detected and stops. Otherwise it opens the holder's NFC dialog with false.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import co.ixdarix.assistant.R
import co.ixdarix.core.data.entity.Device

class SetDeviceNfcMacClickListener(
    private val holder: BTScannerActivity.RecyclerHolder,
    private val currDevice: Device?
) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        if (currDevice == null) {
            val context: Context? = holder.activity
            val message = holder.activity.getString(R.string.error_no_device_detected)
            // The toast is shown only when the activity is non-null.
            if (context != null) {
                val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
                // The toast's own view is restyled: its background is tinted dark, and its message
                // gets white text on a transparent background.
                val toastView = toast.view!!
                toastView.background.setTint(ContextCompat.getColor(context, co.ixdarix.core.R.color.dark_bg))
                val text = toastView.findViewById<TextView>(android.R.id.message)
                text.setTextColor(ContextCompat.getColor(context, co.ixdarix.core.R.color.white_text))
                text.setBackgroundColor(ContextCompat.getColor(context, co.ixdarix.core.R.color.fulltransparent))
                toast.show()
            }
            return
        }
        holder.openNfcDialog(false)
    }
}
