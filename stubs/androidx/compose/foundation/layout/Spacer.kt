// Stands in for Jetpack Compose's Spacer (androidx.compose.foundation.layout), which can't load in this build.
package androidx.compose.foundation.layout

import android.widget.Space
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewComposition

/**
 * Empty room of the size that [modifier] gives it.
 */
@Composable
fun Spacer(modifier: Modifier) {
    emit(Space(ViewComposition.parent.context), modifier)
}
