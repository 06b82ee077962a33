package app.ui

import android.content.Context
import android.view.ViewGroup
import app.math.MathUtils

object DimenUtils {

    @JvmStatic
    fun dpToPx(context: Context, value: Float): Int {
        val metrics = context.resources.displayMetrics
        return MathUtils.roundToInt(metrics.density * value)
    }

    @JvmStatic
    fun getDimenPixelOffset(context: Context, dimenRes: Int): Int =
        context.resources.getDimensionPixelOffset(dimenRes)
}

/**
 * The top margin of a field added at the end of [root]: the bottom margin that the view above it
 * asks for (the screen margin when [root] is empty, none inside a field container).
 */
fun defaultTopMargin(root: ViewGroup): Int = ViewUtils.getBottomMargin(root, -1)
