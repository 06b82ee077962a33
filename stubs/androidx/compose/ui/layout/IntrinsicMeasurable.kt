// Stands in for Jetpack Compose's IntrinsicMeasurable (androidx.compose.ui.layout), which can't load in this build.
package androidx.compose.ui.layout

/**
 * A layout whose intrinsic (preferred) sizes can be asked for before it is measured.
 */
interface IntrinsicMeasurable
