/*
 * Fills a list view with rows of CAN data, each row showing a key, a value and, if needsType is
 * set, a type label. The adapter reads and changes its own mCanlist directly, and getItem and
 * getCount read from it. getView reuses row views through CanTableHolder, which fills the texts
 * and colours each row. updateValues limits how often updates are applied, while updateValuesNow
 * and addValuesNow merge new data in by key and refresh the list.
 */
package co.ixdarix.core.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import co.ixdarix.core.R
import co.ixdarix.core.data.entity.CanColor
import co.ixdarix.core.data.entity.CanData

class CanDataTableAdapter(
    mContext: Context,
    private val mCanlist: ArrayList<CanData>,
    private val needsType: Boolean,
    private val darkTheme: Boolean,
    ) :
    ArrayAdapter<CanData>(mContext, 0, mCanlist) {
    private val tag = "candataadapter"
    /**
     * Time of the last update that changed at least one row. It starts at 0, so the first
     * throttled update is never skipped.
     */
    private var mLastUpdatedMS: Long = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: CanTableHolder
        val currCanData = getItem(position)
        val rowView: View

        // A row is inflated only when no recycled view is given. Recycled views keep their holder
        // in the view tag.
        if (convertView == null) {
            val inflater = context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater

            // The type layout has the typeTV column. In the other layout labelTV is null and its
            // writes are skipped.
            rowView = when (needsType) {
                true -> {
                    inflater.inflate(R.layout.list_item_key_value_type, parent, false)
                }
                false -> {
                    inflater.inflate(R.layout.list_item_key_value, parent, false)
                }
            }

            holder = CanTableHolder(rowView, tag, darkTheme)
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = rowView.tag as CanTableHolder
        }

        holder.updateRow(currCanData, position, context)
        return rowView
    }

    /**
     * Holds the row's views once, so recycled rows don't have to look them up again.
     */
    class CanTableHolder(rowView: View, val tag: String, val darkTheme: Boolean) {
        private var keyTV: TextView = rowView.findViewById(R.id.keyTV)
        private var valueTV: TextView = rowView.findViewById(R.id.valueTV)
        private var labelTV: TextView? = rowView.findViewById(R.id.typeTV)
        private var itemLayout: View = rowView.findViewById(R.id.item_ll)

        fun updateRow(currCanData: CanData?, position: Int, context: Context) {
            // Rows without a settings message show the plain value and label. Rows with one show
            // its binary and description.
            if (currCanData?.canSettingsMessage == null) {
                keyTV.text = currCanData?.displayName ?: currCanData?.key
                valueTV.text = currCanData?.value
                labelTV?.text = currCanData?.label
            } else {
                keyTV.text = currCanData.displayName ?: currCanData.key
                valueTV.text = currCanData.canSettingsMessage?.binary.toString()
                labelTV?.text = currCanData.canSettingsMessage?.description.toString()
            }

            // Even rows are striped in the light theme only. Position 0 gets R.color.background
            // and position 1 gets transparent; in the dark theme every row is transparent.
            val isLightBG = (position % 2 == 0)
            val bgColorId = when {
                isLightBG && !darkTheme -> R.color.background
                else -> android.R.color.transparent
            }
            itemLayout.setBackgroundColor(ContextCompat.getColor(context, bgColorId))

            // A set CanColor always colours the value cell. Without one, the cell follows the row
            // stripe, using gray_blue_text on even rows in the dark theme.
            val colorId = currCanData?.color.let {
                when (it) {
                    CanColor.GREEN -> R.color.eco_green
                    CanColor.RED -> R.color.eco_red
                    CanColor.YELLOW -> R.color.eco_yellow
                    null -> {
                        if (isLightBG) {
                            when (darkTheme) {
                                true -> R.color.gray_blue_text
                                false -> R.color.background
                            }
                        } else {
                            android.R.color.transparent
                        }
                    }
                }
            }
            valueTV.setBackgroundColor(ContextCompat.getColor(context, colorId))
        }
    }

    override fun getItem(position: Int): CanData? {
        return mCanlist.getOrNull(position)
    }

    override fun getCount(): Int {
        return mCanlist.size
    }

    fun updateValues(updated: List<CanData>, updateRateMs: Long) {
        // Skips the call if less than updateRateMs has passed since the last update that changed
        // something. For example, with a rate of 500 and the last update at 1000, a call at 1300
        // gives 300 < 500 and is dropped.
        if (System.currentTimeMillis() - mLastUpdatedMS < updateRateMs) {
            return
        }
        updateValuesNow(updated)
    }

    fun updateValuesNow(updated: List<CanData>) {
        var anything = false
        // Updates rows in place by matching keys, with every update compared against every row. If
        // the batch repeats a key, the last one wins. Keys missing from the list are ignored.
        for ((index, orig) in mCanlist.withIndex()) {
            for (update in updated) {
                if (orig.key == update.key) {
                    mCanlist[index].value = update.value
                    mCanlist[index].canSettingsMessage = update.canSettingsMessage
                    anything = true
                }
            }
        }
        if (anything) {
            notifyDataSetChanged()
            // The throttle clock only resets when some row actually changed.
            mLastUpdatedMS = System.currentTimeMillis()
        }
    }

    fun addValuesNow(newData: List<CanData>) {
        newData.forEach {
            // The keys are rebuilt for each item, so items added earlier in the same batch count
            // as present. A key that is already listed makes the whole batch merge through
            // updateValuesNow, which also resets the throttle clock.
            val currentKeys = mCanlist.map { canData -> canData.key }
            if (!currentKeys.contains(it.key)) {
                mCanlist.add(it)
            } else {
                updateValuesNow(newData)
            }
        }
        notifyDataSetChanged()
    }

}
