// Stands in for Jetpack Compose's Size (androidx.compose.ui.geometry), which can't load in this build.
package androidx.compose.ui.geometry

/**
 * Reads sizes in float pixels that are packed into one Long: the bits of the width in the high 32
 * bits, those of the height in the low 32 bits.
 */
object Size {
    /** The width of [size]. */
    fun width(size: Long): Float = Float.fromBits((size shr 32).toInt())

    /** The height of [size]. */
    fun height(size: Long): Float = Float.fromBits(size.toInt())
}

/** The size [width] x [height], packed as [Size] reads it. */
fun Size(width: Float, height: Float): Long =
    (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xFFFFFFFFL)
