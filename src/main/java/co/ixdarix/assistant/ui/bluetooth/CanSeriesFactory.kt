/*
 * Supplies an empty GraphView line series of data points, a new one on every invoke call.
 */
package co.ixdarix.assistant.ui.bluetooth

import com.jjoe64.graphview.series.DataPoint
import com.jjoe64.graphview.series.LineGraphSeries

internal object CanSeriesFactory : () -> LineGraphSeries<DataPoint> {
    override fun invoke(): LineGraphSeries<DataPoint> {
        return LineGraphSeries()
    }
}
