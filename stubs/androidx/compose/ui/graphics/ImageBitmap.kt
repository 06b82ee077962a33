// Stands in for Jetpack Compose's ImageBitmap (androidx.compose.ui.graphics), which can't load in this build.
package androidx.compose.ui.graphics

/**
 * A bitmap image of [width] x [height] pixels.
 */
interface ImageBitmap {
    val width: Int
    val height: Int
}
