package co.ixdarix.assistant.ui.bluetooth

import android.content.DialogInterface

class OpenNfcDialogConfirmListener(private val holder: BTScannerActivity.RecyclerHolder) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        holder.activity.mNfcProgressDialog?.show()
        holder.activity.nfcUpdatedPosition = holder.itemPosition
        // Sends an empty MAC, unlike the save listener, which sends the typed text.
        holder.activity.sendNfcMac(holder.currDevice?.id, "")
    }
}
