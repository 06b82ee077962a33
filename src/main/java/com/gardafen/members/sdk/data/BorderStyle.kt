/*
 * Builds a border from a layout only when both its thickness and its color are usable, and returns
 * null otherwise.
 */
package com.gardafen.members.sdk.data

import android.graphics.Color
import kotlin.math.roundToInt

class BorderStyle(
    val thickness: Int,
    val color: Int,
) {
    companion object {
        @JvmStatic
        fun fromLayoutOrNull(layout: Layout2) : BorderStyle? {
            // Thickness is rounded first, so 0.4 becomes 0 and is rejected, while 0.6 becomes 1
            // and is kept.
            val borderThickness = layout.borderThickness?.roundToInt()?.takeIf { it > 0 }
            // A fully transparent color counts as no color.
            val borderColor = layout.borderColor?.takeIf { Color.alpha(it) != 0 }

            if (borderThickness != null && borderColor != null) {
                return BorderStyle(
                    thickness = borderThickness,
                    color = borderColor
                )
            }

            return null
        }
    }
}
