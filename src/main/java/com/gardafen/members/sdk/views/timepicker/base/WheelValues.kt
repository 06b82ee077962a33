package com.gardafen.members.sdk.views.timepicker.base

/**
 * The texts of a wheel, by index. An index outside the texts wraps around, so a wheel can start
 * before its first text (for example hour -1 is the last hour).
 */
interface WheelValues {
    /** Called once before the wheel is shown. */
    fun prepare()

    /** The number of distinct texts. */
    val size: Int

    /**
     * Must take any index, including negative ones and ones past size, and wrap around.
     */
    fun getValue(index: Int): String

    /** The index of that text; -1 when the wheel has no such text. */
    fun getIndex(value: String): Int
}
