// Stands in for Jetpack Compose's ColorFilter (androidx.compose.ui.graphics), which can't load in this build.
package androidx.compose.ui.graphics

/**
 * Changes the color of each pixel drawn, through the Android [nativeColorFilter].
 */
class ColorFilter(val nativeColorFilter: android.graphics.ColorFilter)
