/*
 * Shared click listener whose handler ignores the clicked view and does nothing.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.view.View

 object OnActivityResultClickListener : View.OnClickListener {
    override fun onClick(view: View?) {}

}
