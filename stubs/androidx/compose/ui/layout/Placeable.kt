// Stands in for Jetpack Compose's Placeable (androidx.compose.ui.layout), which can't load in this build.
package androidx.compose.ui.layout

/**
 * A measured layout, which its parent places.
 */
interface Placeable
