/*
 * Hour and minute, range-checked on construction, with value equality and zero-padded text such as
 * 09:05. The companion checks throw IllegalArgumentException and also validate SlotFinder's hour
 * bounds.
 */
package app.schedule

internal class Time(
    val hour: Int,
    val minute: Int
) {
    init {
        hour.checkHour()
        minute.checkMinute()
    }

    override fun equals(other: Any?) = when {
        this === other -> true
        other is Time -> hour == other.hour && minute == other.minute
        else -> false
    }

    override fun toString() = String.format("%02d:%02d", hour, minute)

    override fun hashCode() = hour.hashCode() * 31 + minute.hashCode()

    companion object {

        fun Int.checkHour() {
            require(this in 0..23) { "Hour must be in range 0..23" }
        }

        fun Int.checkMinute() {
            require(this in 0..59) { "Minute must be in range 0..59" }
        }
    }
}
