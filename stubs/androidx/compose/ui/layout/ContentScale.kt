// Stands in for Jetpack Compose's ContentScale (androidx.compose.ui.layout), which can't load in this build.
package androidx.compose.ui.layout

import android.widget.ImageView

/**
 * How an image is scaled into its bounds, as the [scaleType] of the Android image view that shows
 * it; with [adjustViewBounds] the view takes the height that the scaled image needs.
 */
class ContentScale private constructor(
    internal val scaleType: ImageView.ScaleType,
    internal val adjustViewBounds: Boolean
) {
    companion object {
        /** Scaled evenly, keeping its aspect ratio, to fit inside the bounds. */
        val Fit = ContentScale(ImageView.ScaleType.FIT_CENTER, false)

        /** Scaled evenly so that its width fills the bounds; the height follows. */
        val FillWidth = ContentScale(ImageView.ScaleType.FIT_CENTER, true)
    }
}
