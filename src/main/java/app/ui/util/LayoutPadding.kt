package app.ui.util

import android.view.ViewGroup
import app.display.DensityUtils
import com.gardafen.members.sdk.views.Padding

/**
 * The padding that a layout puts around a view, outside of it: applied as the margins of the
 * view's layout params.
 */
object LayoutPadding {

    /**
     * Sets the margins of [params] to the sides of [padding], which are in dp.
     */
    @JvmStatic
    fun apply(params: ViewGroup.MarginLayoutParams, padding: Padding) {
        params.setMargins(
            DensityUtils.dpToPxRounded(padding.left),
            DensityUtils.dpToPxRounded(padding.top),
            DensityUtils.dpToPxRounded(padding.right),
            DensityUtils.dpToPxRounded(padding.bottom)
        )
    }
}
