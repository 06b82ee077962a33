/*
 * Turns the JSON start_date and end_date strings into calendars read in the given zone, and
 * supplies a selectability check that subclasses override; the base version accepts every date.
 */
package app.datefield

import app.util.DebugLog
import app.ui.TimeSlotCalculator
import app.util.StringUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject

open class BaseDateField(fieldData: JSONObject, val timezone: TimeZone) {
    val startDate: Calendar
    val endDate: Calendar
    val iso8601Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")

    init {
        // A blank or unparseable start becomes the current moment; an unparseable end becomes one
        // week from now, while a blank end is also just the current moment.
        startDate = parseDate(fieldData.optString("start_date"), false)
        endDate = parseDate(fieldData.optString("end_date"), true)
        iso8601Format.timeZone = TimeZone.getTimeZone("UTC")

        // Changing the zone keeps each instant but makes the HOUR_OF_DAY, MINUTE and DAY_OF_YEAR
        // reads that subclasses use report local values.
        startDate.timeZone = timezone
        endDate.timeZone = timezone
    }

    open fun isDateSelectable(date: Date): Boolean {
        return true
    }

    private fun parseDate(dateString: String?, addWeekIfInvalid: Boolean): Calendar {
        val calendar = Calendar.getInstance()

        if (dateString == null || StringUtils.isBlank(dateString)) {
            return calendar
        }

        val formattedDateString = TimeSlotCalculator.removeLastColon(dateString)

        try {
            calendar.time = iso8601Format.parse(formattedDateString)!!
        } catch (ignore: ParseException) {
            DebugLog.logError(this, "Failed to parse calendar date: $formattedDateString")

            if (addWeekIfInvalid) {
                calendar.add(Calendar.WEEK_OF_YEAR, 1)
            }
        }

        return calendar
    }
}
