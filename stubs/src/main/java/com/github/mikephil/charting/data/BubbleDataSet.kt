// Stand-in replacement for MPAndroidChart (com.github.mikephil.charting): only the members this
// app calls, written for this project because the library is not served by Maven here.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet

/** A labelled list of bubbles drawn in one colour. */
class BubbleDataSet(val values: List<BubbleEntry>, override val label: String) : IBubbleDataSet {
    // set by the caller through setColor before the chart draws
    override var color: Int = Color.BLACK
        private set
    override var isDrawIconsEnabled: Boolean = true
        private set
    override val entryCount: Int get() = values.size

    /** The colour with its alpha replaced by [alpha] (0..255). */
    fun setColor(color: Int, alpha: Int) {
        this.color = Color.argb(alpha.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))
    }

    fun setDrawIcons(enabled: Boolean) {
        isDrawIconsEnabled = enabled
    }

    override fun getEntryForIndex(index: Int): BubbleEntry = values[index]
}
