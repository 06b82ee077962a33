// Stands in for Jetpack Compose's Image (androidx.compose.foundation), which can't load in this build.
package androidx.compose.foundation

import android.widget.ImageView
import androidx.compose.foundation.layout.emit
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ViewComposition

/**
 * Shows what [painter] draws, scaled by [contentScale], in an Android image view that
 * accessibility services read as [contentDescription].
 */
@Composable
fun Image(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit
) {
    val view = ImageView(ViewComposition.parent.context)
    view.setImageDrawable(painter.drawable)
    view.contentDescription = contentDescription
    view.scaleType = contentScale.scaleType
    view.adjustViewBounds = contentScale.adjustViewBounds
    emit(view, modifier)
}
