/*
 * Formats epoch milliseconds and calendars into date and time strings with shared SimpleDateFormat
 * instances, and measures elapsed time against the current clock.
 */
package co.ixdarix.core.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

val SDF_yyyMMddHHmmssSSS = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
val SDF_yyyMMddHHmmss = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
/**
 * Uses hh, a 12-hour clock with no AM/PM marker.
 */
val SDF_HHmmss = SimpleDateFormat("hh:mm:ss", Locale.ENGLISH)

fun timeStamp(millis: Long, format: SimpleDateFormat): String = format.format(millis)

fun timeStamp(calendar: Calendar, format: SimpleDateFormat): String = format.format(calendar.time)

fun nowMS(): Long = System.currentTimeMillis()

/**
 * Hours wrap at 24, so 90,061,000 ms (25h 1m 1s) gives 01:01:01.
 */
fun convertMsToHHMmSs(millis: Long): String {
    val seconds = (millis / 1000).toInt() % 60
    val minutes = ((millis / (1000 * 60)) % 60).toInt()
    val hours = ((millis / (1000 * 60 * 60)) % 24).toInt()
    return String.format("%02d:%02d:%02d", hours, minutes, seconds)
}

fun getCurrTimestamp(): String {
    val currTimeMillisec = System.currentTimeMillis()
    return SDF_yyyMMddHHmmssSSS.format(currTimeMillisec) //yyyy-MM-dd HH:mm:ss.SSS
}

/**
 * A null receiver counts as 0, so the result is the current epoch time itself.
 */
fun Long?.timeDiffWithCurrentMS(): Long {
    val then = this ?: 0
    val now = System.currentTimeMillis()
    return now - then
}
