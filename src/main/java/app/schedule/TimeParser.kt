package app.schedule

import app.ui.util.getTimeOfDay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal object TimeParser {
    /**
     * The formatter is built on first use and shared. SimpleDateFormat is not thread-safe, so
     * concurrent parses need outside locking.
     */
    private val formatterLazy = lazy(FormatterFactory)
    /**
     * This single calendar is changed on every parse.
     */
    private val calendar = Calendar.getInstance()

    /**
     * Builds a [Time] from the hour, minute and [Meridiem] by parsing them with the
     * "hh:mm a" format. Returns null if they can't be parsed.
     */
    fun parse(hour: Int, minute: Int, suffix: Meridiem): Time? {
        val formatter = getFormatter()
        // For example 9, 5 and PM give "9:5 PM". The lenient default parse accepts single digits,
        // giving 21:05.
        val dateString = "$hour:$minute $suffix"
        return parseDate(dateString, formatter)?.let { date ->
            calendar.time = date
            calendar.getTimeOfDay()
        }
    }

    private fun getFormatter(): SimpleDateFormat = formatterLazy.value

    /**
     * A parse failure becomes null instead of an exception.
     */
    private fun parseDate(dateString: String, formatter: SimpleDateFormat) =
        runCatching { formatter.parse(dateString) }.getOrNull()

    private object FormatterFactory : () -> SimpleDateFormat {
        // Locale.US keeps the "AM" and "PM" markers matching the Meridiem strings.
        override fun invoke() = SimpleDateFormat("hh:mm a", Locale.US)
    }
}
