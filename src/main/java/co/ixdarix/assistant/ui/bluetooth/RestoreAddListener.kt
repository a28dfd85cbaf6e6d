/*
 * Click handler that switches to the static metadata layout and rebinds addCurrentB to the static
 * add listener, replacing its previous listener.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.view.View
import android.widget.Button

class RestoreAddListener(
  private val refreshLifecycleLayout: RefreshLifecycleLayout,
  private val addCurrentB: Button?,
  private val staticAddClickListener: View.OnClickListener
) : View.OnClickListener {

  override fun onClick(view: View?) {
    refreshLifecycleLayout.invoke(true)
    addCurrentB?.setOnClickListener(staticAddClickListener)
  }
}
