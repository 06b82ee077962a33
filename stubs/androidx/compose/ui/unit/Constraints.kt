// Stands in for Jetpack Compose's Constraints (androidx.compose.ui.unit), which can't load in this build.
package androidx.compose.ui.unit

/**
 * The smallest and largest width and height that a parent lets a child layout take.
 */
interface Constraints
