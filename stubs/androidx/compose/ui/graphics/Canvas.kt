// Stands in for Jetpack Compose's Canvas (androidx.compose.ui.graphics), which can't load in this build.
package androidx.compose.ui.graphics

import androidx.compose.ui.geometry.Rect

/**
 * A surface that draw commands go to.
 */
interface Canvas {
    /** Draws what follows into a layer of [bounds] that [paint] is applied to at [restore]. */
    fun saveLayer(bounds: Rect, paint: Paint)

    /** Closes the last layer or saved state, drawing the layer onto what is below it. */
    fun restore()
}
