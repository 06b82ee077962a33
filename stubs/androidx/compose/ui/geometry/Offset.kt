// Stands in for Jetpack Compose's Offset (androidx.compose.ui.geometry), which can't load in this build.
package androidx.compose.ui.geometry

/**
 * Offsets in float pixels packed into one Long, the bits of x in the high 32 bits and those of y in
 * the low 32 bits, as [Size] packs a width and a height.
 */
object Offset {
    /** The offset (0, 0). */
    const val Zero: Long = 0L
}
