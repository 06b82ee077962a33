package ui.shape

import app.density.Density
import app.density.Dp

/**
 * The size of a shape's corner, resolved to pixels against the shape's size and a [Density].
 */
interface CornerSize {
    /**
     * Returns the corner size in pixels for a shape of [shapeSize] (a packed width and height).
     */
    fun toPx(shapeSize: Long, density: Density): Float
}

/** Corner size given as a fixed [Dp] value. */
private class DpCornerSize(private val size: Dp) : CornerSize {
    /**
     * shapeSize is ignored: the corner has the same pixel size whatever size the shape has.
     */
    override fun toPx(shapeSize: Long, density: Density) = with(density) { size.toPx() }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DpCornerSize) return false
        if (size != other.size) return false
        return true
    }

    override fun hashCode(): Int {
        return size.hashCode()
    }

    override fun toString(): String {
        return "CornerSize(size = ${size.value}.dp)"
    }
}
