// Stands in for Jetpack Compose's Box (androidx.compose.foundation.layout), which can't load in this build.
package androidx.compose.foundation.layout

import android.content.Context
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewComposition

/**
 * A layout that stacks the views of [content] on each other, each placed by [contentAlignment].
 */
@Composable
fun Box(contentAlignment: Alignment, content: @Composable () -> Unit) {
    // Unlike Compose's Box, contentAlignment has no TopStart default.
    val box = BoxLayout(ViewComposition.parent.context, contentAlignment.gravity)
    ViewComposition.compose(box, content)
    emit(box, Modifier, fillsWidth(box))
}

/** The Android view of a [Box]: a frame whose children are placed by [contentGravity]. */
internal class BoxLayout(context: Context, val contentGravity: Int) : FrameLayout(context)
