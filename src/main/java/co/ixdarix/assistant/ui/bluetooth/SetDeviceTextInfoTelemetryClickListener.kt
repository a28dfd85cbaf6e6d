/*
 * Click handler that opens TelemetryActivity for a row's device. A device with no serial gets a
 * styled toast with the NFC update error, and a serial with no dash gets the no-device toast
 * instead. Otherwise the part of the serial before the dash goes into the intent in two forms: as
 * is, and through addColonsToDeviceSerial. The hardware id read from the untyped hardware field is
 * added too, and then the activity starts.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import co.ixdarix.assistant.R
import co.ixdarix.assistant.utils.AssistantUtils
import co.ixdarix.core.data.entity.Hardware
import co.ixdarix.core.utils.addColonsToDeviceSerial
import co.ixdarix.core.utils.gson

class SetDeviceTextInfoTelemetryClickListener(private val holder: BTScannerActivity.RecyclerHolder) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // A null currDevice also lands here, because the safe call yields a null serial.
        if (holder.currDevice?.serial == null) {
            val context: Context? = holder.activity
            val message = holder.activity.getString(R.string.error_update_nfc)
            if (context != null) {
                val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
                val toastView = toast.view!!
                toastView.background.setTint(ContextCompat.getColor(context, co.ixdarix.core.R.color.dark_bg))
                val text = toastView.findViewById<TextView>(android.R.id.message)
                text.setTextColor(ContextCompat.getColor(context, co.ixdarix.core.R.color.white_text))
                text.setBackgroundColor(ContextCompat.getColor(context, co.ixdarix.core.R.color.fulltransparent))
                toast.show()
            }
            return
        }
        val intent = Intent(holder.activity, TelemetryActivity::class.java)
        // The serial is cut at its first dash, so "ABC-12" gives "ABC". Without a dash there is
        // no device part, and the no-device error below is shown.
        val indexOfDash = holder.currDevice?.serial.toString().indexOf("-")
        // takeIf drops the serial when no dash was found, so substring never gets -1 as its end. A
        // leading dash, as in "-12", yields an empty string, which passes the null check below.
        val serialWithoutColons = holder.currDevice?.serial?.takeIf { indexOfDash >= 0 }?.substring(0, indexOfDash)
        if (serialWithoutColons == null) {
            val context: Context? = holder.activity
            val message = holder.activity.getString(R.string.error_no_device_detected)
            if (context != null) {
                val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
                val toastView = toast.view!!
                toastView.background.setTint(ContextCompat.getColor(context, co.ixdarix.core.R.color.dark_bg))
                val text = toastView.findViewById<TextView>(android.R.id.message)
                text.setTextColor(ContextCompat.getColor(context, co.ixdarix.core.R.color.white_text))
                text.setBackgroundColor(ContextCompat.getColor(context, co.ixdarix.core.R.color.fulltransparent))
                toast.show()
            }
            return
        }
        intent.putExtra(
            AssistantUtils.INTENT_DEVICE_SERIAL_WITHOUT_COLONS,
            serialWithoutColons
        )
        // The second form is built from the stripped serial by addColonsToDeviceSerial.
        intent.putExtra(
            AssistantUtils.INTENT_DEVICE_SERIAL_WITH_COLONS,
            addColonsToDeviceSerial(serialWithoutColons)
        )

        val hardware = holder.currDevice?.hardware

        // hardware is untyped; round-trip it through Gson to read it as Hardware
        var deviceHardware: Hardware? = null
        try {
            val hardwareJson = gson.toJson(hardware)
            deviceHardware =
                gson.fromJson(hardwareJson, Hardware::class.java)
        } catch (e: Exception) {
        }
        // If hardware is absent or its Gson conversion throws, deviceHardware stays null and the
        // id sent is 0.
        intent.putExtra(
            AssistantUtils.INTENT_DEVICE_HARDWARE_ID,
            deviceHardware?.id ?: 0
        )
        holder.activity.startActivity(intent)
    }
}
