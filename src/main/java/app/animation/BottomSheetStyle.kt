/*
 * Turns the dialog into a bottom sheet: the shade and close button are hidden, and the dialog gets
 * the sheet background with no padding or margins.
 */
package app.animation

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.isVisible
import app.res.DrawableIds
import com.gardafen.members.sdk.data.DialogModel

/**
 * Style for the DIALOG_STICKERSHEET background style — full-width bottom sheet
 * with the shade and close button hidden.
 */
internal class BottomSheetStyle(
    private val shade: View,
    private val dialog: View,
    private val closeButton: View
) : DialogStyle {

    override fun apply(dialogData: DialogModel) {
        shade.isVisible = false

        dialog.setPadding(0, 0, 0, 0)
        dialog.setBackgroundResource(DrawableIds.sheetBackground)

        // The cast requires the dialog's parent to be a FrameLayout, or it throws
        // ClassCastException; zero margins let the sheet span the full width.
        val frameParams = dialog.layoutParams as FrameLayout.LayoutParams
        frameParams.gravity = Gravity.BOTTOM
        frameParams.setMargins(0, 0, 0, 0)
        dialog.layoutParams = frameParams

        closeButton.isVisible = false
    }
}
