// Stands in for Jetpack Compose's AlignmentLine (androidx.compose.ui.layout), which can't load in this build.
package androidx.compose.ui.layout

/**
 * A line that a layout reports, such as a text baseline, along which its parent can align it.
 */
interface AlignmentLine
