// Stands in for Jetpack Compose's AbstractComposeView (androidx.compose.ui.platform), which can't load in this build.
package androidx.compose.ui.platform

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable

/**
 * A view group whose children are the Android views that its [Content] adds. The content runs once,
 * the first time the view is measured.
 */
abstract class AbstractComposeView(context: Context) : ViewGroup(context) {
    private var composed = false

    /** Adds this view's content; runs inside the view's composition. */
    @Composable
    abstract fun Content()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The content runs once, at the first measure, and never again; Compose's
        // AbstractComposeView composes on attach to a window and recomposes when read state
        // changes.
        if (!composed) {
            composed = true
            ViewComposition.compose(this) { Content() }
        }
        val horizontalPadding = paddingLeft + paddingRight
        val verticalPadding = paddingTop + paddingBottom
        var width = 0
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            child.measure(
                childSpec(widthMeasureSpec, horizontalPadding, child.layoutParams.width),
                childSpec(heightMeasureSpec, verticalPadding, child.layoutParams.height)
            )
            width = maxOf(width, child.measuredWidth)
            height = maxOf(height, child.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(width + horizontalPadding, widthMeasureSpec),
            resolveSize(height + verticalPadding, heightMeasureSpec)
        )
    }

    /**
     * A child that fills its parent takes all of the bounded room there is, even when this view
     * only wraps its content; other children are measured as Android measures them.
     */
    private fun childSpec(spec: Int, padding: Int, childDimension: Int): Int {
        val mode = MeasureSpec.getMode(spec)
        return if (childDimension == LayoutParams.MATCH_PARENT && mode != MeasureSpec.UNSPECIFIED) {
            MeasureSpec.makeMeasureSpec(maxOf(0, MeasureSpec.getSize(spec) - padding), MeasureSpec.EXACTLY)
        } else {
            getChildMeasureSpec(spec, padding, childDimension)
        }
    }

    /** Places each child at the top left, inside the padding. */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            child.layout(paddingLeft, paddingTop, paddingLeft + child.measuredWidth, paddingTop + child.measuredHeight)
        }
    }
}
