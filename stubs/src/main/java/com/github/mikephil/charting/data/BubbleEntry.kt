// Stand-in replacement for MPAndroidChart (com.github.mikephil.charting): only the members this
// app calls, written for this project because the library is not served by Maven here.
package com.github.mikephil.charting.data

import android.graphics.drawable.Drawable

/** One bubble: its centre (x, y) in axis units, its size (the diameter, in x-axis units) and an optional icon. */
class BubbleEntry @JvmOverloads constructor(
    var x: Float,
    var y: Float,
    var size: Float,
    var icon: Drawable? = null,
)
