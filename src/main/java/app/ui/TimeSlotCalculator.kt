package app.ui

import java.util.Calendar
import java.util.TimeZone

/**
 * Date and time helpers of the date fields and the calendar of time slots.
 */
object TimeSlotCalculator {

    /**
     * Removes the last colon of a date, the one of an ISO 8601 zone offset, so that
     * "2024-03-01T10:00:00+01:00" becomes "2024-03-01T10:00:00+0100", which the pattern letter Z
     * reads. A text without a colon is returned as it is.
     */
    @JvmStatic
    fun removeLastColon(date: String): String {
        val index = date.lastIndexOf(':')
        return if (index < 0) date else date.removeRange(index, index + 1)
    }

    /**
     * @return a calendar in [timeZone] set to the start (00:00:00.000) of the current day there
     */
    @JvmStatic
    fun midnight(timeZone: TimeZone): Calendar =
        Calendar.getInstance(timeZone).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
}
