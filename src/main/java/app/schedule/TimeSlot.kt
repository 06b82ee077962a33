/*
 * Pairs a Day with a Time to name one slot.
 */
package app.schedule

internal data class TimeSlot(
    val day: Day,
    val time: Time
)
