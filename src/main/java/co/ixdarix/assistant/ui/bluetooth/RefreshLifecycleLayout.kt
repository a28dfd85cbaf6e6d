/*
 * Resets the metadata form by clearing both text fields. With true, it shows the static entry
 * layout and its add/cancel row and hides both "new" buttons. With false, it does the reverse,
 * except that newPresetB appears only when the shared preset flag is set.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class RefreshLifecycleLayout(
  private val typeMetaET: EditText?,
  private val contentMetaET: EditText?,
  private val newMetaB: Button?,
  private val newPresetB: Button?,
  private val staticMetadataLL: LinearLayout?,
  private val addCancelLL: LinearLayout?,
  private val presetMetadataNeeded: Ref.BooleanRef
) : ((Boolean) -> Unit) {

  override fun invoke(showStaticMetadata: Boolean) {
    typeMetaET?.text?.clear()
    contentMetaET?.text?.clear()

    if (showStaticMetadata) {
      newMetaB?.visibility = View.GONE
      newPresetB?.visibility = View.GONE
      staticMetadataLL?.visibility = View.VISIBLE
      addCancelLL?.visibility = View.VISIBLE
    } else {
      newMetaB?.visibility = View.VISIBLE
      // This branch can show newPresetB but never hides it. When the flag is false,
      // LifecycleSelectedListener is what sets newPresetB to GONE.
      if (presetMetadataNeeded.element) {
        newPresetB?.visibility = View.VISIBLE
      }

      staticMetadataLL?.visibility = View.GONE
      addCancelLL?.visibility = View.GONE
    }
  }
}
