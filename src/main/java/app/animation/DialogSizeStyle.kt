/*
 * Applies the optional shade color and layout settings from the dialog data on top of whatever
 * base and style-specific values were set before it. Each setting is applied only when its value
 * is non-null, so missing fields keep the earlier values. The height, gravity and outer padding
 * all go into one FrameLayout.LayoutParams object, which is assigned back to the dialog at the
 * end.
 */
package app.animation

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import app.display.dpToPx
import app.display.dpToPxRounded
import app.ui.form.SizeUnit
import app.ui.form.VerticalAlignment
import app.ui.PulseColors
import app.ui.util.LayoutPadding
import app.ui.util.applyLayoutCorners
import app.ui.util.applyPadding
import com.gardafen.members.sdk.data.DialogModel

/**
 * Applies the shade color and layout settings: height, background, elevation,
 * inner padding, corners, vertical alignment and outer padding.
 */
internal class DialogSizeStyle(
    private val shade: View,
    private val dialog: View
) : DialogStyle {

    override fun apply(dialogData: DialogModel) {
        dialogData.shadeColor?.let {
            shade.setBackgroundColor(PulseColors.resolveColor(dialog.context, it))
        }

        // Fetched before the layout block, so the same params object collects the height, gravity
        // and outer padding changes.
        val dialogParams = dialog.layoutParams as FrameLayout.LayoutParams
        dialogData.layout?.let { layout ->
            layout.height?.let { height ->
                when (height.unit) {
                    // CONTENT only clears the minimum height and leaves the params height as it
                    // was, such as the WRAP_CONTENT set by the base style.
                    SizeUnit.CONTENT -> {
                        dialog.minimumHeight = 0
                    }

                    SizeUnit.DP -> {
                        dialog.minimumHeight = 0
                        // This writes to the same params object as dialogParams, so the final
                        // reassignment keeps this height.
                        dialog.layoutParams.height = height.value.dpToPxRounded
                    }

                    else -> {}
                }
            }

            layout.backgroundColor?.let {
                dialog.setBackgroundColor(PulseColors.resolveColor(dialog.context, it))
            }
            layout.elevation?.let { dialog.elevation = it.toFloat().dpToPx }

            layout.innerPadding?.let { dialog.applyPadding(it) }
            dialog.applyLayoutCorners(layout)
        }

        // A null layout, a null alignment or any other value keeps the gravity set earlier, such
        // as CENTER from the base style or BOTTOM from the sticker sheet.
        val alignYParent = dialogData.layout?.alignYParent
        when (alignYParent) {
            VerticalAlignment.TOP -> dialogParams.gravity = Gravity.TOP
            VerticalAlignment.CENTER -> dialogParams.gravity = Gravity.CENTER
            VerticalAlignment.BOTTOM -> dialogParams.gravity = Gravity.BOTTOM
            else -> {}
        }

        dialogData.padding?.let { LayoutPadding.apply(dialogParams, it) }
        // Reassigning the params makes the view request a new layout, so the gravity, height and
        // margin changes take effect.
        dialog.layoutParams = dialogParams
    }
}
