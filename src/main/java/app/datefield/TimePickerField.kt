/*
 * Offers clock times stepped by minute_increment, bounded by the start and end calendars on their
 * own days and by min_hour and max_hour on other days, and reads parallel placeholder and name
 * arrays from selections. isDateSelectable relies on getTimeList, so an in-range day with no times
 * is not selectable.
 */
package app.datefield

import app.util.DebugLog
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.joda.time.format.DateTimeFormat
import org.json.JSONException
import org.json.JSONObject

class TimePickerField(fieldData: JSONObject, timezone: TimeZone) : BaseDateField(fieldData, timezone) {
    val timePickerTitle: String = fieldData.optString("time_picker_title")
    /**
     * Both arrays stay unassigned when selections is missing, so reading them then throws; an
     * entry lacking placeholder or name stops the filling and leaves later slots null.
     */
    lateinit var placeholders: Array<String>
    lateinit var nameValues: Array<String>
    private val minHour: Int = fieldData.optInt("min_hour", 0)
    private val maxHour: Int = fieldData.optInt("max_hour", 23)
    private val minuteIncrement: Int = fieldData.optInt("minute_increment", 15)

    init {
        try {
            val array = fieldData.getJSONArray("selections")
            placeholders = arrayOfNulls<String>(array.length()) as Array<String>
            nameValues = arrayOfNulls<String>(array.length()) as Array<String>

            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                placeholders[i] = obj.getString("placeholder")
                nameValues[i] = obj.getString("name")
            }
        } catch (e: JSONException) {
            DebugLog.logError(this, "Selections not found: $fieldData")
            DebugLog.logError(this, e.message)
        }
    }

    /**
     * Only the calendar's hour and minute are used, in Joda's short time style.
     */
    fun getTime(selectedDay: Calendar): String {
        val start = org.joda.time.LocalDateTime()
                .withHourOfDay(selectedDay[Calendar.HOUR_OF_DAY])
                .withMinuteOfHour(selectedDay[Calendar.MINUTE])

        return start.toString(DateTimeFormat.shortTime())
    }

    /**
     * With minHour 9, maxHour 17 and increment 30 on a day that is neither bound's day, the list
     * runs 9:00, 9:30 through 17:00, 17 entries; on the start day it begins at the start's hour
     * and minute instead, and it is empty when the start is past the end.
     */
    fun getTimeList(selectedDay: Calendar): List<String> {
        val start = if (isSameDay(selectedDay, startDate))
            org.joda.time.LocalDateTime()
                    .withHourOfDay(startDate[Calendar.HOUR_OF_DAY])
                    .withMinuteOfHour(startDate[Calendar.MINUTE])
        else
            org.joda.time.LocalDateTime()
                    .withHourOfDay(minHour)
                    .withMinuteOfHour(0)

        val end = if (isSameDay(selectedDay, endDate))
            org.joda.time.LocalDateTime()
                    .withHourOfDay(endDate[Calendar.HOUR_OF_DAY])
                    .withMinuteOfHour(endDate[Calendar.MINUTE])
        else
            org.joda.time.LocalDateTime()
                    .withHourOfDay(maxHour)
                    .withMinuteOfHour(0)

        val times = arrayListOf<String>()
        var time = start

        while (time.isBefore(end) || time.isEqual(end)) {
            times.add(time.toString(DateTimeFormat.shortTime()))
            time = time.plusMinutes(minuteIncrement)
        }

        return times
    }

    override fun isDateSelectable(date: Date): Boolean {
        // Compares whole calendar days (year and day-of-year) in each bound's own zone.
        val inRange = isSameDay(Calendar.getInstance(startDate.timeZone).apply { time = date }, startDate)
            || isSameDay(Calendar.getInstance(endDate.timeZone).apply { time = date }, endDate)
            || date.after(startDate.time) && date.before(endDate.time)

        // With a start at 20:00 and maxHour 18, the start day gets no times unless it is also the
        // end day, so it is unselectable.
        val daySelections = getTimeList(Calendar.getInstance(startDate.timeZone).apply {
            time = date
        })

        return inRange && daySelections.isNotEmpty()
    }

    /**
     * Each calendar's fields are read in its own zone, with no conversion between them.
     */
    private fun isSameDay(calendar1: Calendar, calendar2: Calendar): Boolean {
        return (calendar1[Calendar.DAY_OF_YEAR] == calendar2[Calendar.DAY_OF_YEAR]
            && calendar1[Calendar.YEAR] == calendar2[Calendar.YEAR])
    }
}
