/*
 * Handles a lifecycle being picked. It stores the name and position in shared Ref holders and
 * empties the collected metadata. It then sets the preset flag and preset button for that position
 * and resets the form. The Refs and metaList are shared with sibling handlers, so those handlers
 * see these changes.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import co.ixdarix.assistant.ui.bluetooth.adapter.LifecycleMetadataAdapter
import co.ixdarix.core.data.entity.LifecycleMeta
import kotlin.jvm.internal.Ref

class LifecycleSelectedListener(
  private val selectedLifecycle: Ref.ObjectRef<String>,
  private val ixdarixCyclesList: Array<String>,
  private val selectedLifecyclePos: Ref.ObjectRef<Int>,
  private val metaList: ArrayList<LifecycleMeta>,
  private val metaAdapter: LifecycleMetadataAdapter,
  private val presetMetadataNeeded: Ref.BooleanRef,
  private val newPresetB: Button?,
  private val dynamicMetadataLL: LinearLayout?,
  private val refreshLifecycleLayout: RefreshLifecycleLayout
) : AdapterView.OnItemSelectedListener {

  override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // The position indexes ixdarixCyclesList directly, so a position outside that array throws.
    selectedLifecycle.element = ixdarixCyclesList[position]
    selectedLifecyclePos.element = position
    // The shared list is emptied so that AddLifecycle's key matching never hits an entry left over
    // from the previous lifecycle.
    metaList.clear()
    metaAdapter.clear()
    metaAdapter.notifyDataSetChanged()

    // Only the first five entries of ixdarixCyclesList offer preset metadata; RefreshLifecycleLayout
    // reads this flag later.
    if (position == 0 || position == 1 || position == 2 || position == 3 || position == 4) {
      presetMetadataNeeded.element = true
      newPresetB?.visibility = View.VISIBLE
    } else {
      presetMetadataNeeded.element = false
      newPresetB?.visibility = View.GONE
    }

    dynamicMetadataLL?.visibility = View.GONE
    dynamicMetadataLL?.removeAllViews()
    // This runs after the flag is set, so RefreshLifecycleLayout reads the new value when it
    // decides whether to show newPresetB.
    refreshLifecycleLayout(false)
  }

  override fun onNothingSelected(parent: AdapterView<*>?) {}
}
