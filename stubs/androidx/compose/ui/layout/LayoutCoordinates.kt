// Stands in for Jetpack Compose's LayoutCoordinates (androidx.compose.ui.layout), which can't load in this build.
package androidx.compose.ui.layout

/**
 * Where a placed layout sits: its size and position, handed to the elements that are notified of
 * its placement.
 */
interface LayoutCoordinates
