/*
 * Dialog button listener, shared as one object, whose click does nothing.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.content.DialogInterface

object OpenNfcDialogNoOpListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
