package app.schedule

import app.ui.util.alignWith
import app.ui.util.clearTimeOfDay
import app.ui.util.getTimeOfDay
import app.ui.util.setTimeOfDay
import app.ui.util.setToNow
import java.util.Calendar
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MILLISECOND
import java.util.Calendar.MINUTE
import java.util.TimeZone
import kotlin.math.roundToInt

internal class SlotFinder(
    firstHour: Int,
    lastHour: Int,
    timeZoneId: String,
    private val offsetMinutes: Int,
    leadSeconds: Float
) {

    /**
     * Bad hour bounds fail at construction.
     */
    init {
        with(Time) {
            firstHour.checkHour()
            lastHour.checkHour()
        }
    }

    /**
     * In which [TimeZone] the returned [Calendar] should be set. If null, the
     * return value of [TimeZone.getDefault] will be used.
     */
    private val timeZone = runCatching { TimeZone.getTimeZone(timeZoneId) }.getOrNull()

    /**
     * Lead time, in seconds, added to the current time when looking for a slot on [Day.TODAY].
     */
    var leadSeconds = leadSeconds

    /**
     * Fixed at construction. Later changes to the leadSeconds property do not affect it. For
     * example 90.5 seconds gives 90500 ms.
     */
    private val leadMillis = (leadSeconds * 1000L).roundToInt()

    /**
     * The earliest and latest bounds are built once, so the current date is fixed when the finder
     * is created.
     */
    private val earliest: Calendar = calendarAt(initialHour = firstHour)

    private val latest: Calendar = calendarAt(initialHour = lastHour)

    private val today = calendarAt()

    private val soonestAvailable = calendarAt()

    /**
     * @return a new, zero'd [Calendar], optionally setting its [Calendar.HOUR_OF_DAY] field
     */
    private fun calendarAt(initialHour: Int? = null): Calendar =
        Calendar.getInstance().apply {
            clearTimeOfDay()
            this@SlotFinder.timeZone?.let { this@apply.timeZone = it }
            initialHour?.let { set(HOUR_OF_DAY, it) }
        }

    /**
     * Moves the requested slot to the nearest valid time. It shares mutable calendars, so it is
     * not safe to call concurrently.
     */
    fun nextSlot(toSlot: TimeSlot): TimeSlot {
        // Align the [MINUTE] field with the slot offset.
        today.setTimeOfDay(toSlot.time)
        today.alignWith(MINUTE, offsetMinutes)
        return when (toSlot.day) {
            Day.TODAY -> {
                // soonestAvailable is created with the configured time zone, like the other
                // calendars.
                soonestAvailable.setToNow()
                soonestAvailable.add(MILLISECOND, leadMillis)
                soonestAvailable.alignWith(
                    field = MINUTE,
                    aligningWith = offsetMinutes
                )
                // If right now is before the earliest appointment time
                soonestAvailable.coerceAtLeast(earliest).let {
                    // if right now is after the latest appointment time
                    if (it > latest) {
                        // Use the next day's earliest time
                        Day.TOMORROW.toTimeSlot(earliest.getTimeOfDay())
                    } else {
                        // If this appointment time is *before* right now, then defer to the earliest
                        // possible time
                        val candidate = today.coerceIn(it, latest)
                        Day.TODAY.toTimeSlot(candidate.getTimeOfDay())
                    }
                }
            }
            Day.TOMORROW -> {
                // Tomorrow ignores the current time and only clamps to the opening hours.
                Day.TOMORROW.toTimeSlot(today.coerceIn(earliest, latest).getTimeOfDay())
            }
        }
    }
}
