package app.animation

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isVisible
import app.display.intDpToPx
import app.res.DrawableIds
import app.ui.colorWithAlpha
import com.gardafen.members.sdk.data.DialogModel

/**
 * Base style applied to every dialog before any style-specific one:
 * a centered dialog over a translucent shade, with the close button shown.
 *
 * Uses constant spacing (8dp sides and top, 20dp bottom) unconditionally.
 * Elevation and outline are cleared to defaults.
 */
internal class ShownDialogStyle(
    private val shade: View,
    private val dialog: View,
    private val closeButton: View
) : DialogStyle {

    /**
     * Resets every property the later styles may change, so a reused dialog view does not keep a
     * previous dialog's look.
     */
    override fun apply(dialogData: DialogModel) {
        shade.isVisible = true
        // Grey shade at 70% alpha; DialogSizeStyle replaces it when the dialog data sets a shade
        // color.
        shade.setBackgroundColor(0xFF565757.toInt().colorWithAlpha(0.7f))

        val spacing = 8.intDpToPx
        dialog.setPadding(spacing, spacing, spacing, 20.intDpToPx)
        dialog.setBackgroundResource(DrawableIds.dialogBackground)
        dialog.minimumHeight = 0

        dialog.elevation = 0f
        dialog.clipToOutline = false
        // A null outline provider leaves no outline to clip or shadow, undoing any earlier corner
        // styling.
        dialog.outlineProvider = null

        // Assumes the dialog sits directly inside a FrameLayout; any other parent throws
        // ClassCastException.
        val frameParams = dialog.layoutParams as FrameLayout.LayoutParams
        frameParams.gravity = Gravity.CENTER
        frameParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        val margin = 16.intDpToPx
        frameParams.setMargins(margin, 0, margin, 0)
        dialog.layoutParams = frameParams

        closeButton.isVisible = true
    }
}
