// Stands in for Jetpack Compose's MeasureScope (androidx.compose.ui.layout), which can't load in this build.
package androidx.compose.ui.layout

/**
 * The scope in which a layout measures its children and reports its own size.
 */
interface MeasureScope
