/*
 * Inserts or updates a LifecycleMeta in the shared list by key, and refreshes the adapter either
 * way.
 */
package co.ixdarix.assistant.ui.bluetooth

import co.ixdarix.assistant.ui.bluetooth.adapter.LifecycleMetadataAdapter
import co.ixdarix.core.data.entity.LifecycleMeta

class AddLifecycle(
  private val metaList: ArrayList<LifecycleMeta>,
  private val metaAdapter: LifecycleMetadataAdapter
) : ((LifecycleMeta) -> Unit) {

  override fun invoke(newMeta: LifecycleMeta) {
    for ((i, meta) in metaList.withIndex()) {
      if (meta.key == newMeta.key) {
        metaList[i].content = newMeta.content
        metaAdapter.notifyDataSetChanged()
        return
      }
    }

    // No entry has this key, so the new entry goes to the front of the list.
    metaList.add(0, newMeta)
    metaAdapter.notifyDataSetChanged()
  }
}
