package co.ixdarix.assistant.ui.bluetooth

import android.content.DialogInterface

/**
 * A click listener for the dialog opened by openBitsizeDialog.
 * This listener is empty and does not take any action when the button is clicked.
 */
internal object AccDialogClickListener : DialogInterface.OnClickListener {
    /**
     * Empty body: a click only does what the dialog does itself.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
