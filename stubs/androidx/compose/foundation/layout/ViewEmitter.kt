// Stands in for how Jetpack Compose's foundation layouts (androidx.compose.foundation.layout) place their children, which can't load in this build.
package androidx.compose.foundation.layout

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewComposition

/** Makes a layout as wide as its parent allows. */
internal object FillMaxWidth : Modifier.Element

/** Gives a child of a [Row] this share of the row's leftover width. */
internal class LayoutWeight(val weight: Float) : Modifier.Element

/**
 * Adds [view] to the view group being composed, as wide as [modifier] asks (all of the parent's
 * width when it fills it, or when [fillsWidth]), with the parent's own layout params: a share of a
 * row's leftover width, or a box's content alignment.
 */
internal fun emit(view: View, modifier: Modifier, fillsWidth: Boolean = false) {
    val parent = ViewComposition.parent
    // A weight of zero or less counts as none here; Compose's Modifier.weight throws unless the
    // weight is above zero.
    val weight = modifier.elements.filterIsInstance<LayoutWeight>().lastOrNull()?.weight ?: 0f
    val width = if (fillsWidth || FillMaxWidth in modifier.elements) {
        ViewGroup.LayoutParams.MATCH_PARENT
    } else {
        ViewGroup.LayoutParams.WRAP_CONTENT
    }
    val height = ViewGroup.LayoutParams.WRAP_CONTENT
    val params = when (parent) {
        // A weighted child gets no width of its own, only its share of what is left.
        is LinearLayout -> LinearLayout.LayoutParams(if (weight > 0f) 0 else width, height, weight)
        is BoxLayout -> FrameLayout.LayoutParams(width, height, parent.contentGravity)
        else -> ViewGroup.LayoutParams(width, height)
    }
    parent.addView(view, params)
}

/**
 * Whether a layout of [group]'s children takes all of its parent's width: it does when one of them
 * fills it, or when a row shares out its leftover width by weight.
 */
internal fun fillsWidth(group: ViewGroup): Boolean = (0 until group.childCount).any { i ->
    val params = group.getChildAt(i).layoutParams
    params.width == ViewGroup.LayoutParams.MATCH_PARENT ||
        (params is LinearLayout.LayoutParams && params.weight > 0f)
}
