/*
 * Click listener whose onClick ignores the clicked view and does nothing.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.view.View

internal object SnackClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // do nothing
    }
}
