/*
 * Lets a Day build its slot, as in Day.TOMORROW.toTimeSlot(time).
 */
package app.schedule

internal fun Day.toTimeSlot(time: Time) = TimeSlot(this, time)
