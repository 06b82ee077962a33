/*
 * Builds, once at construction, a map from each time slot's date string to its times reformatted
 * as short local times, and treats a date as selectable only when the map holds its day.
 */
package app.datefield

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject

class DayTimeSlotField(fieldData: JSONObject, timezone: TimeZone) : BaseDateField(fieldData, timezone) {
    private val timesMap: MutableMap<String, List<String>> = LinkedHashMap()
    val timeFormat: DateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")

    init {
        val tz = timezone
        timeFormat.timeZone = tz
        dateFormat.timeZone = tz
        // A missing time_slots, times or date key, or an unparseable time, throws out of the
        // constructor.
        val timeSlots = fieldData.getJSONArray("time_slots")

        for (i in 0 until timeSlots.length()) {
            val timeSlot = timeSlots.getJSONObject(i)
            val timeList: MutableList<String> = ArrayList()
            val times = timeSlot.getJSONArray("times")

            for (t in 0 until times.length()) {
                val time = timeFormat.format(iso8601Format.parse(times.getString(t)))
                timeList.add(time)
            }

            val date = timeSlot.getString("date")
            // A repeated date replaces the earlier slot's times.
            timesMap[date] = timeList
        }
    }

    fun getTimesForDay(date: Date): List<String>? {
        val day = dateFormat.format(date)
        return timesMap[day]
    }

    override fun isDateSelectable(date: Date): Boolean {
        // Lookups key on yyyy-MM-dd in the field's zone, so JSON dates must use that exact form to
        // match.
        val day = dateFormat.format(date)
        return timesMap.containsKey(day)
    }
}
