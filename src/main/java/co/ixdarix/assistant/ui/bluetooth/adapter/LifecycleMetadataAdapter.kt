/*
 * Backs a ListView with the caller's list without copying it: count, items and ids read metaList
 * on each call, so ids are plain positions and shift when the list changes.
 */
package co.ixdarix.assistant.ui.bluetooth.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import co.ixdarix.assistant.R
import co.ixdarix.core.data.entity.LifecycleMeta

/**
 * Shows the caller's own list, one key and content per row. The caller changes the list and calls
 * notifyDataSetChanged; clear empties that same list.
 */
class LifecycleMetadataAdapter(
    private val metaList: ArrayList<LifecycleMeta>,
    private val mContext: Context?
) : BaseAdapter() {

    override fun getCount(): Int = metaList.size

    override fun getItem(position: Int): LifecycleMeta = metaList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    fun clear() {
        metaList.clear()
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused. A new row is inflated with mContext, or with the parent's
        // context when mContext is null; if both are null, this throws.
        val rowView = convertView
            ?: LayoutInflater.from(mContext ?: parent!!.context)
                .inflate(R.layout.item_lifecycle_meta, parent, false)

        val meta = getItem(position)
        // Both texts are set on every call, so a recycled row never shows an earlier item's
        // values.
        rowView.findViewById<TextView>(R.id.meta_key_tv)?.text = meta.key
        rowView.findViewById<TextView>(R.id.meta_content_tv)?.text = meta.content
        return rowView
    }
}
