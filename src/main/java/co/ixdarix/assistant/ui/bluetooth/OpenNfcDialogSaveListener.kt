/*
 * Save button handler for the NFC dialog. An empty entry puts an error on the field and sends
 * nothing. Otherwise it shows progress, records the row and sends the typed MAC.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.view.View
import android.widget.EditText

import co.ixdarix.assistant.R

class OpenNfcDialogSaveListener(private val holder: BTScannerActivity.RecyclerHolder, private val newNfcET: EditText?) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        if (newNfcET?.text.toString().isEmpty()) {
            newNfcET?.error = holder.activity.getString(R.string.error_nfc_not_valid)
        } else {
            holder.activity.mNfcProgressDialog?.show()
            holder.activity.nfcUpdatedPosition = holder.itemPosition
            holder.activity.sendNfcMac(holder.currDevice?.id, newNfcET?.text.toString())
        }
    }
}
