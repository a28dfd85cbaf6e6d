// Stand-in replacement for MPAndroidChart (com.github.mikephil.charting): only the members this
// app calls, written for this project because the library is not served by Maven here.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet

/** The data sets of a chart, drawn in list order. */
class BubbleData(val dataSets: List<IBubbleDataSet>) {
    var isDrawValuesEnabled: Boolean = true
        private set

    fun setDrawValues(enabled: Boolean) {
        isDrawValuesEnabled = enabled
    }

    /** The stand-in draws no highlight, so the width is not kept. */
    fun setHighlightCircleWidth(@Suppress("UNUSED_PARAMETER") width: Float) {
    }

    fun getDataSetByLabel(label: String, ignoreCase: Boolean): IBubbleDataSet? =
        dataSets.firstOrNull { it.label.equals(label, ignoreCase) }
}
