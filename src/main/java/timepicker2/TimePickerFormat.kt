package timepicker2

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

data class TimePickerFormat(
    var hours: String,
    var minutes: String,
    var dayTime: DayTime
) {
    /**
     * Get cell index (0 based): hours - 1, or -1 when hours = 12
     */
    val hourIndex: Int
        get() = when (hours.toInt()) {
            // Returns -1 for 12, so callers must handle that index separately.
            12 -> -1
            else -> hours.toInt() - 1
        }

    companion object {
        val defaultValue = TimePickerFormat("1", "00", DayTime.AM)
    }

    /**
     * Converts time picker time format and selected values to the UTC as a [String].
     *
     * Assume that the date is current day, i.e. today.
     *
     * @return [String] in "yyyy-MM-dd'T'HH:mm:ss" format, i.e. "1994-11-01T08:15:30Z"
     */
    fun getUTCFormat(): String {
        // 12 AM maps to hour 0 and 12 PM to hour 12; other PM hours add 12, e.g. 3 PM gives 15.
        var hourForCalendar = if (hours.toInt() == 12) {
            when (dayTime) {
                DayTime.AM -> 0
                DayTime.PM -> 12
            }
        } else {
            when (dayTime) {
                DayTime.PM -> 12 + hours.toInt()
                else -> hours.toInt()
            }
        }
        // Today's date in the device zone is combined with the picked time, then converted to UTC.
        val currentTime = Calendar.getInstance()
        val date = Date.from(
            LocalDateTime.of(
                currentTime.get(Calendar.YEAR),
                currentTime.get(Calendar.MONTH) + 1,
                currentTime.get(Calendar.DAY_OF_MONTH),
                hourForCalendar,
                minutes.toInt(),
                0 // 0th second
            ).atZone(ZoneId.systemDefault()).toInstant()
        )
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        formatter.format(date)

        // "Z" is appended by hand because the pattern has no zone field; the formatter already
        // prints in UTC.
        return formatter.format(date) + "Z"
    }

    enum class DayTime {
        AM, PM;
    }

    fun setCurrentTimeValues(
        hours: String,
        minutes: String,
        dayTime: String
    ) {
        this.hours = hours
        this.minutes = minutes
        // Only the exact string "AM" selects AM; anything else becomes PM.
        this.dayTime = when (dayTime == "AM") {
            true -> DayTime.AM
            else -> DayTime.PM
        }
    }
}
