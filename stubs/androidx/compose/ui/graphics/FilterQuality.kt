// Stands in for Jetpack Compose's FilterQuality (androidx.compose.ui.graphics), which can't load in this build.
package androidx.compose.ui.graphics

/**
 * How smoothly a scaled bitmap is sampled, as an Int.
 */
object FilterQuality {
    /** Bilinear sampling. */
    const val Low: Int = 1

    /** Whether [first] and [second] are the same quality. */
    fun equals(first: Int, second: Int): Boolean = first == second

    fun hashCode(quality: Int): Int = quality.hashCode()

    /** The name of [quality]. */
    fun toString(quality: Int): String = if (quality == Low) "Low" else "Unknown"
}
