/*
 * Click handler that shows the NFC progress dialog, stores this row as nfcUpdatedPosition and then
 * sends the text shown in nfcMacTV as the device's NFC MAC.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.view.View
import android.widget.TextView

class DoListInitClickListener(
    private val holder: BTScannerActivity.RecyclerHolder,
    private val nfcMacTV: TextView?
) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // A null nfcMacTV yields the text "null" here.
        val nfcMac = nfcMacTV?.text.toString()
        holder.activity.mNfcProgressDialog?.show()
        holder.activity.nfcUpdatedPosition = holder.itemPosition
        holder.activity.sendNfcMac(holder.currDevice?.id, nfcMac)
    }
}
