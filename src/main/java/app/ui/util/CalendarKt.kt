package app.ui.util

import app.schedule.Time
import java.util.Calendar

/**
 * The hour and minute of this calendar's time.
 */
internal fun Calendar.getTimeOfDay(): Time = Time(get(Calendar.HOUR_OF_DAY), get(Calendar.MINUTE))

/**
 * Sets this calendar's time to [time], at its first second.
 */
internal fun Calendar.setTimeOfDay(time: Time) {
    set(Calendar.HOUR_OF_DAY, time.hour)
    set(Calendar.MINUTE, time.minute)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * Sets this calendar's time to the start of its day.
 */
internal fun Calendar.clearTimeOfDay() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * Sets this calendar to the current time.
 */
internal fun Calendar.setToNow() {
    timeInMillis = System.currentTimeMillis()
}

/**
 * Rounds [field] (e.g. [Calendar.MINUTE]) up to the next multiple of [aligningWith], carrying
 * into the larger fields, and clears the seconds and milliseconds; 10:07 aligned with 15 gives
 * 10:15, 10:50 gives 11:00. Nothing changes when [aligningWith] is not positive.
 */
internal fun Calendar.alignWith(field: Int, aligningWith: Int) {
    if (aligningWith <= 0) {
        return
    }
    val value = get(field)
    val remainder = value % aligningWith
    val exact = remainder == 0 && get(Calendar.SECOND) == 0 && get(Calendar.MILLISECOND) == 0
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    if (!exact) {
        add(field, if (remainder == 0) aligningWith else aligningWith - remainder)
    }
}
