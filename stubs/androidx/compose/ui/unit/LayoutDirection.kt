// Stands in for Jetpack Compose's LayoutDirection (androidx.compose.ui.unit), which can't load in this build.
package androidx.compose.ui.unit

/**
 * The direction in which a layout's content runs: left to right or right to left.
 */
enum class LayoutDirection {
    Ltr,
    Rtl,
}
