/*
 * Click handler that puts the form back into its non-static state through RefreshLifecycleLayout,
 * then hides and empties the dynamic metadata container.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.view.View
import android.widget.LinearLayout

class CancelMetadataListener(
  private val refreshLifecycleLayout: RefreshLifecycleLayout,
  private val dynamicMetadataLL: LinearLayout?
) : View.OnClickListener {

  override fun onClick(view: View?) {
    refreshLifecycleLayout.invoke(false)
    dynamicMetadataLL?.visibility = View.GONE
    dynamicMetadataLL?.removeAllViews()
  }
}
