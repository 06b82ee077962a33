/*
 * Linearly interpolates between two floats; Java callers reach it through the class MathKt.
 */
@file:JvmName("MathKt")

package mathutil

fun lerp(start: Float, end: Float, fraction: Float): Float {
    // No clamping: lerp(2, 6, 0.5) = 4, and fraction 1.5 gives 8.
    return start + fraction * (end - start)
}
