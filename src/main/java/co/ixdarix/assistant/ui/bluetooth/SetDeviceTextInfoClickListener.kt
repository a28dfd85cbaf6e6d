/*
 * Click handler that opens the device actions bottom sheet for a row. Without a device it shows
 * the styled no-device toast and stops. Otherwise it stops the scan and packs the serial,
 * colon-formatted address, position, id, nearby flag and firmware name into a Bundle. It then
 * shows a non-cancelable DeviceActionsDialogFragment and stores the row's position as
 * deviceDiagnosticPosition.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import co.ixdarix.assistant.R
import co.ixdarix.assistant.utils.AssistantUtils
import co.ixdarix.core.data.entity.Firmware
import co.ixdarix.core.utils.gson

class SetDeviceTextInfoClickListener(private val holder: BTScannerActivity.RecyclerHolder) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        if (holder.currDevice == null) {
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
        holder.activity.stopScan()

        // Coordinates are read longitude first, so a point of [12.5, 41.9] gives lat 41.9 and lon
        // 12.5. A missing position gives 0.0 for both.
        val lat = holder.currDevice?.last_position?.point?.coordinates?.get(1) ?: 0.0
        val lon = holder.currDevice?.last_position?.point?.coordinates?.get(0) ?: 0.0
        val args = Bundle()
        args.putString(AssistantUtils.ARG_TITLE, holder.currDevice?.serial)
        args.putString(
            AssistantUtils.ARG_DEVICE_ADDRESS,
            AssistantUtils.addColonToAddress(holder.currDevice?.bluetooth_address)
        )
        // The pair is stored as lat, lon, the reverse of the order in the source coordinates.
        args.putDoubleArray(
            AssistantUtils.ARG_DEVICE_POSITION,
            doubleArrayOf(lat, lon)
        )
        args.putInt(AssistantUtils.INTENT_DEVICE_ID, holder.currDevice?.id!!)
        args.putBoolean(AssistantUtils.INTENT_DEVICE_NEARBY, holder.curDeviceInRange)
        val firmware = holder.currDevice?.firmware
        // firmware is untyped; round-trip it through Gson to read it as Firmware
        var firmObj: Firmware? = null
        try {
            val firmwareJson = gson.toJson(firmware)
            firmObj = gson.fromJson(firmwareJson, Firmware::class.java)
        } catch (e: Exception) {
        }
        // If firmware is absent or the Gson conversion throws, firmObj stays null and the firmware
        // name is put as null.
        args.putString(AssistantUtils.INTENT_DEVICE_FIRMWARE, firmObj?.name)
        val bottomSheet: DeviceActionsDialogFragment = DeviceActionsDialogFragment.newInstance(args)
        // Since it is not cancelable, back presses and touches outside the sheet do not dismiss
        // it.
        bottomSheet.isCancelable = false
        bottomSheet.show(
            holder.activity.fragmentManager, "deviceActionsTag"
        )
        holder.activity.deviceDiagnosticPosition = holder.itemPosition
    }
}
