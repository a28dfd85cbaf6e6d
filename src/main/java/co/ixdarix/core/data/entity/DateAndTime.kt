/*
 * Holds a calendar date plus a time of day and formats them as "yyyy-MM-dd HH:mm:ss", either in
 * local time or converted to UTC.
 */
package co.ixdarix.core.data.entity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

data class DateAndTime(
    var dayOfMonth: Int,
    var monthOfYear: Int,
    var year:Int,
) {
    private val ixdarixRequestPattern: String = "yyyy-MM-dd HH:mm:ss"

    /**
     * These fields sit outside the constructor, so the data class's equals, hashCode and copy
     * ignore them.
     */
    var hour:Int = 0
    var min:Int = 0
    var sec:Int = 0

    private fun toDate(): Date {
        val currentDate = Calendar.getInstance()
        // Calendar months are zero-based, so monthOfYear 0 means January.
        currentDate.set(year, monthOfYear, dayOfMonth)
        currentDate.set(Calendar.HOUR_OF_DAY, hour)
        currentDate.set(Calendar.MINUTE, min)
        currentDate.set(Calendar.SECOND, sec)
        currentDate.set(Calendar.MILLISECOND, 0)
        return currentDate.time
    }
    fun toFormattedString(): String{
        val format = SimpleDateFormat(ixdarixRequestPattern)
        return format.format(this.toDate())
    }
    fun toUtcString(): String{
        val format = SimpleDateFormat(ixdarixRequestPattern)
        // The instant is built in the device's zone, so in UTC+2 an hour of 10 prints as 08.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(this.toDate())
    }
}
