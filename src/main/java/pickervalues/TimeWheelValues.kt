package pickervalues

import com.gardafen.members.sdk.views.timepicker.base.WheelValues

/** Hours of a 12-hour clock, "1" at index 0 up to "12" at index 11. */
class HourValues : WheelValues {
    override fun prepare() {}
    override val size: Int = 12
    /**
     * floorMod wraps any index, negatives too, into 0..11, so a cyclic wheel may pass positions
     * past either end: -1 gives "12".
     */
    override fun getValue(index: Int): String = (Math.floorMod(index, size) + 1).toString()
    override fun getIndex(value: String): Int = value.toIntOrNull()?.takeIf { it in 1..12 }?.minus(1) ?: -1
}

/** Minutes, "00" at index 0 up to "59" at index 59. */
class MinuteValues : WheelValues {
    override fun prepare() {}
    override val size: Int = 60
    override fun getValue(index: Int): String = String.format("%02d", Math.floorMod(index, size))
    /**
     * Accepts "5" as well as "05"; anything outside 0..59 gives -1.
     */
    override fun getIndex(value: String): Int = value.toIntOrNull()?.takeIf { it in 0..59 } ?: -1
}

/** The two halves of the day, "AM" at index 0 and "PM" at index 1. */
class DayTimeValues : WheelValues {
    private val names = listOf("AM", "PM")
    override fun prepare() {}
    override val size: Int = names.size
    override fun getValue(index: Int): String = names[Math.floorMod(index, size)]
    /**
     * Case-sensitive: "am" gives -1.
     */
    override fun getIndex(value: String): Int = names.indexOf(value)
}
