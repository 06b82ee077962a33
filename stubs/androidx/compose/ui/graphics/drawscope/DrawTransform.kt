// Stands in for Jetpack Compose's DrawTransform (androidx.compose.ui.graphics.drawscope), which can't load in this build.
package androidx.compose.ui.graphics.drawscope

/**
 * Changes the area that later draw commands go to.
 */
interface DrawTransform {
    /** Moves the area's top left corner by ([left], [top]) and shrinks it by the four insets. */
    fun inset(left: Float, top: Float, right: Float, bottom: Float)
}
