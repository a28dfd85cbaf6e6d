/*
 * Builds a click listener over a fixed list of child views. It pairs non-empty EditText values
 * into key and content, upserts each pair through AddLifecycle, and clicks the cancel button once
 * at least one pair was added.
 */
package co.ixdarix.assistant.ui.bluetooth

import android.view.View
import android.widget.Button
import android.widget.EditText
import co.ixdarix.core.data.entity.LifecycleMeta

class StaticAddListenerFactory(
  private val addLifecycle: AddLifecycle,
  private val cancelCurrentMetaB: Button?
) : ((ArrayList<View>) -> View.OnClickListener) {

  override fun invoke(children: ArrayList<View>): View.OnClickListener {
    return object : View.OnClickListener {
      override fun onClick(view: View?) {

        var meta = LifecycleMeta()
        var hasUpdate = false

        for ((i, child) in children.withIndex()) {
          if (child !is EditText) continue

          if (child.text.toString().isEmpty()) continue

          // Children whose index ends in 2 or 7 hold the key; the other fields hold the content
          if (i.toString().last() == '2' || i.toString().last() == '7') {
            meta.key = child.text.toString()
          } else {
            meta.content = child.text.toString()
            addLifecycle.invoke(meta)
            // A new object is needed for each pair, since AddLifecycle may insert this very
            // instance into the list.
            meta = LifecycleMeta()
            hasUpdate = true
          }
        }

        if (hasUpdate) cancelCurrentMetaB?.performClick()
      }
    }
  }
}
