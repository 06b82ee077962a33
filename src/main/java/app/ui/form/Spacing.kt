/*
 * Default padding and margin, each computed from 8.0 by DensityUtils.dpToPx when the companion
 * loads.
 */
package app.ui.form

import app.display.DensityUtils

class Spacing private constructor() {
    companion object {
        @JvmField
        val instance = Spacing()
        @JvmField
        val defaultPadding = DensityUtils.dpToPx(8.0f)
        @JvmField
        val defaultMargin = DensityUtils.dpToPx(8.0f)
    }
}
