// Stand-in replacement for MPAndroidChart (com.github.mikephil.charting): only the members this
// app calls, written for this project because the library is not served by Maven here.
package com.github.mikephil.charting.components

/** An axis: its value range (NaN = taken from the data) and whether it is drawn. */
abstract class AxisBase {
    var isEnabled: Boolean = true
    var axisMinimum: Float = Float.NaN
    var axisMaximum: Float = Float.NaN
}

class YAxis : AxisBase()

class XAxis : AxisBase() {
    enum class XAxisPosition { BOTTOM }

    var position: XAxisPosition = XAxisPosition.BOTTOM
}
