// Stands in for Jetpack Compose's painterResource (androidx.compose.ui.res), which can't load in this build.
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.ViewComposition

/**
 * A painter of the drawable resource [id], loaded with the context of the view being composed.
 *
 * @throws android.content.res.Resources.NotFoundException when there is no such drawable
 */
@Composable
fun painterResource(id: Int): Painter {
    val context = ViewComposition.parent.context
    return Painter(checkNotNull(context.getDrawable(id)) { "No drawable for resource $id" })
}
