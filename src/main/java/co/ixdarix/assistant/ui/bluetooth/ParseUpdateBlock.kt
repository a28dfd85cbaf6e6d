package co.ixdarix.assistant.ui.bluetooth

import android.util.Log
import androidx.lifecycle.lifecycleScope
import co.ixdarix.core.data.entity.CanLogger
import com.jjoe64.graphview.series.DataPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Parses an update received from the device and shows the interpreted values.
 *
 * @param pair The received bytes and the string passed on to interpretCanData.
 */
internal class ParseUpdateBlock(
    private val activity: TelemetryActivity,
    private val pair: Pair<ByteArray?, String>
) {

    /**
     * Runs the update action. Parses the update data, interprets it
     * and updates the user interface.
     */
    suspend fun run() {
        // Null bytes produce no update at all.
        pair.first?.let {
            //start updating here
            var update = ""
            for (b in it) {
                // Two uppercase hex digits per byte, with negative bytes unsigned, e.g. [0x01,
                // 0xFF] becomes "01FF".
                val hexString = String.format("%02X", b)
                update += hexString
            }
            //now I have the byte array in hex string
            //check if it matches the 01 04 03 02 01 07 02 pattern
            try {
                // Fewer than 7 bytes makes substring throw, so the fallback "" skips this match.
                val acc = try {update.substring(0,14)}catch (e: Exception){""}
                if (acc == CanLogger.AccelerationLogFormat) {
                    // Dropping the first 12 hex digits keeps the final "02", so the rest reads
                    // like a packet starting with 02.
                    activity.parseAsAcceleration(update.substring(12))
                    return
                }
                val firstByte = try {update.substring(0,2)}catch (e: Exception){""}
                if (firstByte== "02") {
                    //packets starting with 02 are parsed as acceleration too
                    activity.parseAsAcceleration(update)
                    return
                }
                //continue to parsing
                val parsed = activity.parsePgnAndContent(update) ?: return@let
                val content = activity.interpretCanData(parsed, update, pair.second)
                // The table and graph are updated on the main thread. Errors inside this launch
                // are not caught by the surrounding try.
                activity.lifecycleScope.launch(Dispatchers.Main){
                    activity.telemetryAdapter.updateValuesNow(content)
                    content.forEach {
                        if (activity.selectedCanbusKey == it.key) {
                            // A null or non-numeric value is plotted as 0.0.
                            val parsedData = try {
                                it.value?.toDouble() ?: 0.0
                            }catch (e: Exception) {0.0}
                            val dataPoint = DataPoint(activity.mGraphX, parsedData)
                            // Adds the point without scrolling, keeping at most mMaxCanbusGraph
                            // points.
                            activity.mCanSeries.appendData(dataPoint, false, activity.mMaxCanbusGraph)
                            // X advances by 1 per plotted point.
                            activity.mGraphX++
                        }
                    }
                }
            }catch (e: Exception) {
                var stackTrace = ""
                e.stackTrace.forEach {
                    stackTrace += "\tat $it\n"
                }
                Log.e(activity.TAG, "Telemetry error $stackTrace")
            }
        } // end of let
    }
}
