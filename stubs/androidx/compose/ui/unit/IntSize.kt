// Stands in for Jetpack Compose's IntSize (androidx.compose.ui.unit), which can't load in this build.
package androidx.compose.ui.unit

import androidx.compose.ui.geometry.Size

/**
 * Reads sizes in whole pixels that are packed into one Long: the width in the high 32 bits, the
 * height in the low 32 bits.
 */
object IntSize {
    /** The width of [size]. */
    fun width(size: Long): Int = (size shr 32).toInt()

    /** The height of [size]. */
    fun height(size: Long): Int = size.toInt()

    /** Whether [first] and [second] are the same size. */
    fun equals(first: Long, second: Long): Boolean = first == second

    fun hashCode(size: Long): Int = size.hashCode()

    /** [size] as "width x height". */
    fun toString(size: Long): String = "${width(size)} x ${height(size)}"

    /** [size] in float pixels, packed as [Size] reads it. */
    fun toSize(size: Long): Long = Size(width(size).toFloat(), height(size).toFloat())
}

/** The size [width] x [height] in whole pixels, packed as [IntSize] reads it. */
fun IntSize(width: Int, height: Int): Long =
    (width.toLong() shl 32) or (height.toLong() and 0xFFFFFFFFL)
