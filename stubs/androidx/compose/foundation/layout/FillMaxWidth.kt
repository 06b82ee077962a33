// Stands in for Jetpack Compose's Modifier.fillMaxWidth (androidx.compose.foundation.layout), which can't load in this build.
package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier

/** Makes the layout as wide as its parent allows. */
fun Modifier.fillMaxWidth(): Modifier = this then FillMaxWidth
