// Stands in for Jetpack Compose's Row and RowScope (androidx.compose.foundation.layout), which can't load in this build.
package androidx.compose.foundation.layout

import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewComposition

/**
 * A layout that places the views of [content] side by side, from the start.
 */
@Composable
fun Row(content: @Composable RowScope.() -> Unit) {
    // Takes no modifier or arrangement, unlike Compose's Row.
    val row = LinearLayout(ViewComposition.parent.context)
    row.orientation = LinearLayout.HORIZONTAL
    ViewComposition.compose(row) { RowScopeInstance.content() }
    emit(row, Modifier, fillsWidth(row))
}

/**
 * What the content of a [Row] can ask of the row.
 */
interface RowScope {
    /**
     * Gives this child a share of the row's leftover width in proportion to [weight], the shares of
     * all weighted children together making up all of it.
     */
    fun Modifier.weight(weight: Float): Modifier = this then LayoutWeight(weight)
}

private object RowScopeInstance : RowScope
