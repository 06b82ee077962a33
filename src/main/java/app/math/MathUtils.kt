package app.math

import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Rounding helpers callable from Java and Kotlin alike.
 */
object MathUtils {

    /**
     * @return [value] rounded half up to the nearest int
     * @throws IllegalArgumentException when [value] is NaN
     */
    @JvmStatic
    fun roundToInt(value: Float): Int = value.roundToInt()

    /**
     * @return [value] rounded half up to the nearest long
     * @throws IllegalArgumentException when [value] is NaN
     */
    @JvmStatic
    fun roundToLong(value: Float): Long = value.roundToLong()
}
