package timepicker2

import json.JsonDeserializer
import org.json.JSONObject
import timepicker2.TimePickerFormat.DayTime

/**
 * Time picker data parsed from JSON.
 * Min time, max time and initial value can each be null.
 *
 * @param minTime represents interval start, if set
 * @param maxTime represents interval end, if set
 * @param initialValue represents value to be set on time picker initially, if any
 */
data class TimePickerData(
    val minTime: TimePickerFormat?,
    val maxTime: TimePickerFormat?,
    val initialValue: TimePickerFormat?
) {

    /**
     * True if min time != null
     */
    val isThereMinTime = minTime != null

    /**
     * True if max time != null
     */
    val isThereMaxTime = maxTime != null

    /**
     * True if min and max time are both set and have the same day time
     */
    val isSameDayTime = minTime != null && maxTime != null && minTime.dayTime == maxTime.dayTime

    companion object Factory : JsonDeserializer<TimePickerData> {

        /**
         * JSON attribute names
         */
        private const val MIN_TIME = "min_hour"
        /**
         * Keys are "min_hour" and "max_hour" even though the values hold minutes and AM/PM too.
         */
        private const val MAX_TIME = "max_hour"
        private const val INITIAL_TIME = "value"

        private fun parseToAMPMOrNull(
            str: String?
        ): TimePickerFormat? {
            // optString yields "" for a missing key and may yield "null" for a JSON null, so both
            // count as unset.
            return if (str == null || str == "" || str == "null") {
                null
            } else {
                // Expects "hours.minutes.AM|PM", e.g. "7.30.PM" gives hours "7", minutes "30", PM.
                val hours = str.substringBefore(".")
                val minutes = str.substringAfter(".").substringBefore(".")
                // Any suffix other than exactly "AM" is treated as PM, including lowercase or a
                // missing part.
                val dayTime = when (str.substringAfterLast(".") == "AM") {
                    true -> DayTime.AM
                    else -> DayTime.PM
                }
                TimePickerFormat(hours, minutes, dayTime)
            }
        }

        override fun fromJson(rawData: JSONObject): TimePickerData {
            return TimePickerData(
                parseToAMPMOrNull(rawData.optString(MIN_TIME)),
                parseToAMPMOrNull(rawData.optString(MAX_TIME)),
                parseToAMPMOrNull(rawData.optString(INITIAL_TIME))
            )
        }
    }
}
