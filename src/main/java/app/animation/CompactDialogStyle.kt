package app.animation

import android.view.View
import androidx.core.view.isVisible
import app.display.intDpToPx
import com.gardafen.members.sdk.data.DialogModel

/**
 * Style for the DIALOG_BASE_V1 background style — narrow side padding, close button hidden.
 */
internal class CompactDialogStyle(
    private val dialog: View,
    private val closeButton: View
) : DialogStyle {

    /**
     * Runs after the base style, so only padding and the close button differ; vertical padding
     * drops to zero.
     */
    override fun apply(dialogData: DialogModel) {
        val spacing = 8.intDpToPx
        dialog.setPadding(spacing, 0, spacing, 0)

        closeButton.isVisible = false
    }
}
