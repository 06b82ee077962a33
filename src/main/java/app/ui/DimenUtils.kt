package app.ui

import android.content.Context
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
