// Stands in for Jetpack Compose's Composer.materialize (androidx.compose.ui), which can't load in this build.
package androidx.compose.ui

import androidx.compose.runtime.Composer

/**
 * Gives [modifier] with each element that builds other elements while composing replaced by the
 * elements it builds. This stand-in has no such elements, so every chain is already materialized
 * and comes back as it is.
 */
fun Composer.materialize(modifier: Modifier): Modifier = modifier
