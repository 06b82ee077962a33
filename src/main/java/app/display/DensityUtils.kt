package app.display

import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * Converts dp and sp values to pixels with the system's display metrics.
 */
object DensityUtils {
    /**
     * @return px value rounded.
     */
    @JvmStatic
    fun intDpToPx(dp: Int): Int {
        // Uses system metrics, so app-level density overrides are not applied.
        val scale = Resources.getSystem().displayMetrics.density
        // At density 2.625, 10dp gives 26.25 and rounds to 26px.
        return (dp * scale).roundToInt()
    }

    @JvmStatic
    fun dpToPxRounded(dp: Float): Int {
        return dpToPx(dp).roundToInt()
    }

    /**
     * @return the px value which corresponds to the given dp value, based on the
     * current system display density.
     */
    @JvmStatic
    fun dpToPx(dp: Float): Float {
        val scale = Resources.getSystem().displayMetrics.density
        return dp * scale
    }

    @JvmStatic
    fun spToPx(sp: Float): Float {
        // scaledDensity includes the user's font scale, unlike density.
        val scale = Resources.getSystem().displayMetrics.scaledDensity
        return sp * scale
    }

    /**
     * @return the px value of [dp], rounded; the same as [intDpToPx].
     */
    @JvmStatic
    fun dpToPxInt(dp: Int): Int = intDpToPx(dp)
}
