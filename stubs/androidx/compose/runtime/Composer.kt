// Stands in for Jetpack Compose's Composer and currentComposer (androidx.compose.runtime), which can't load in this build.
package androidx.compose.runtime

/**
 * Runs composable functions. This stand-in's composables add Android views as they run, so the
 * composer keeps no state of its own.
 */
interface Composer

/** The composer of the composition that is running. */
val currentComposer: Composer = object : Composer {}
