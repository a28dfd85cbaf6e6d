// Stand-in replacement for MPAndroidChart (com.github.mikephil.charting): only the members this
// app calls, written for this project because the library is not served by Maven here.
package com.github.mikephil.charting.components

/** The text drawn in the chart's lower right corner (nothing when empty). */
class Description {
    var text: String = ""
}
