// Stands in for Jetpack Compose's IntOffset (androidx.compose.ui.unit), which can't load in this build.
package androidx.compose.ui.unit

/**
 * Reads offsets in whole pixels that are packed into one Long: x in the high 32 bits, y in the low
 * 32 bits.
 */
object IntOffset {
    /** The offset (0, 0). */
    const val Zero: Long = 0L

    /** The x of [offset]. */
    fun x(offset: Long): Int = (offset shr 32).toInt()

    /** The y of [offset]. */
    fun y(offset: Long): Int = offset.toInt()

    /** Whether [first] and [second] are the same offset. */
    fun equals(first: Long, second: Long): Boolean = first == second

    fun hashCode(offset: Long): Int = offset.hashCode()

    /** [offset] as "(x, y)". */
    fun toString(offset: Long): String = "(${x(offset)}, ${y(offset)})"
}
