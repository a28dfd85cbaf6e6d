// Stand-in replacement for MPAndroidChart (com.github.mikephil.charting): only the members this
// app calls, written for this project because the library is not served by Maven here.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BubbleData

/**
 * A view that draws each entry of each data set as a filled circle (and its icon, when the set
 * draws icons) at its (x, y) mapped from the axis ranges onto the view, in the data set's colour.
 * The left axis and the x axis (at the bottom) are drawn as lines when enabled.
 */
class BubbleChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var data: BubbleData? = null
    val bubbleData: BubbleData? get() = data
    var description: Description = Description()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()

    private var drawGridBackground = false
    private var touchEnabled = true
    private var dragEnabled = true
    private var scaleEnabled = true
    private var pinchZoom = false
    private var maxVisibleValueCount = 100

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY; strokeWidth = 2f }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 24f; textAlign = Paint.Align.RIGHT }

    fun setDrawGridBackground(enabled: Boolean) { drawGridBackground = enabled }
    fun setTouchEnabled(enabled: Boolean) { touchEnabled = enabled }
    fun setDragEnabled(enabled: Boolean) { dragEnabled = enabled }
    fun setScaleEnabled(enabled: Boolean) { scaleEnabled = enabled }
    fun setPinchZoom(enabled: Boolean) { pinchZoom = enabled }
    fun setMaxVisibleValueCount(count: Int) { maxVisibleValueCount = count }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        if (w <= 0 || h <= 0) return
        if (drawGridBackground) canvas.drawColor(Color.rgb(240, 240, 240))
        val left = paddingLeft.toFloat(); val top = paddingTop.toFloat()
        val right = left + w; val bottom = top + h
        if (xAxis.isEnabled) canvas.drawLine(left, bottom, right, bottom, line)
        if (axisLeft.isEnabled) canvas.drawLine(left, top, left, bottom, line)
        if (axisRight.isEnabled) canvas.drawLine(right, top, right, bottom, line)
        if (description.text.isNotEmpty()) canvas.drawText(description.text, right - 4f, bottom - 8f, text)

        val sets = data?.dataSets ?: return
        val entries = sets.flatMap { s -> (0 until s.entryCount).map { s.getEntryForIndex(it) } }
        val (xMin, xMax) = range(xAxis.axisMinimum, xAxis.axisMaximum, entries.map { it.x })
        val (yMin, yMax) = range(axisLeft.axisMinimum, axisLeft.axisMaximum, entries.map { it.y })
        val xScale = w / (xMax - xMin)
        val yScale = h / (yMax - yMin)
        for (set in sets) {
            fill.color = set.color
            for (i in 0 until set.entryCount) {
                val e = set.getEntryForIndex(i)
                val cx = left + (e.x - xMin) * xScale
                val cy = bottom - (e.y - yMin) * yScale
                val r = e.size * xScale / 2f
                if (r > 0f) canvas.drawCircle(cx, cy, r, fill)
                val icon = e.icon
                if (set.isDrawIconsEnabled && icon != null) {
                    val iw = icon.intrinsicWidth.coerceAtLeast(1) / 2; val ih = icon.intrinsicHeight.coerceAtLeast(1) / 2
                    icon.setBounds(cx.toInt() - iw, cy.toInt() - ih, cx.toInt() + iw, cy.toInt() + ih)
                    icon.draw(canvas)
                }
            }
        }
    }

    /** The axis range: the set minimum/maximum, else the data's extent; never empty. */
    private fun range(min: Float, max: Float, values: List<Float>): Pair<Float, Float> {
        var lo = if (min.isNaN()) values.minOrNull() ?: 0f else min
        var hi = if (max.isNaN()) values.maxOrNull() ?: 1f else max
        if (hi <= lo) { lo -= 0.5f; hi = lo + 1f }
        return lo to hi
    }
}
