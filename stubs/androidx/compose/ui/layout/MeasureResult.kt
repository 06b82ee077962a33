// Stands in for Jetpack Compose's MeasureResult (androidx.compose.ui.layout), which can't load in this build.
package androidx.compose.ui.layout

/**
 * What measuring a layout gives: its size and how it places its children.
 */
interface MeasureResult
