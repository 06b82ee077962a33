// Stands in for Jetpack Compose's DrawContext (androidx.compose.ui.graphics.drawscope), which can't load in this build.
package androidx.compose.ui.graphics.drawscope

import androidx.compose.ui.graphics.Canvas

/**
 * What a [DrawScope] draws with: its canvas and the transform applied to it.
 */
interface DrawContext {
    val canvas: Canvas
    val transform: DrawTransform
}
