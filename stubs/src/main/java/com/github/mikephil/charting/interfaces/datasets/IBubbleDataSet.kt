// Stand-in replacement for MPAndroidChart (com.github.mikephil.charting): only the members this
// app calls, written for this project because the library is not served by Maven here.
package com.github.mikephil.charting.interfaces.datasets

import com.github.mikephil.charting.data.BubbleEntry

/** What the chart reads of a data set. */
interface IBubbleDataSet {
    val label: String
    val color: Int
    val isDrawIconsEnabled: Boolean
    val entryCount: Int
    fun getEntryForIndex(index: Int): BubbleEntry
}
