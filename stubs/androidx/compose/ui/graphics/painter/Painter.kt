// Stands in for Jetpack Compose's Painter (androidx.compose.ui.graphics.painter), which can't load in this build.
package androidx.compose.ui.graphics.painter

import android.graphics.drawable.Drawable

/**
 * Something that an Image draws: here the Android [drawable] that it shows.
 */
class Painter(val drawable: Drawable)
