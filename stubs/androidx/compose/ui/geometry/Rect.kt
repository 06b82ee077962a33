// Stands in for Jetpack Compose's Rect (androidx.compose.ui.geometry), which can't load in this build.
package androidx.compose.ui.geometry

/**
 * A rectangle in float pixels, by its edges.
 */
class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float)

/** The rectangle whose top left corner is at [offset] (packed as [Offset]) and whose size is [size]. */
fun Rect(offset: Long, size: Long): Rect {
    // An offset packs its x and y as a size packs its width and height.
    val left = Size.width(offset)
    val top = Size.height(offset)
    return Rect(left, top, left + Size.width(size), top + Size.height(size))
}
