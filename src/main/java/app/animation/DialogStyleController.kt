package app.animation

import android.view.View
import app.ui.form.ShapeStyle
import com.gardafen.members.sdk.data.DialogModel

/**
 * Applies the visual style of the dialog according to its data.
 *
 * Every dialog first gets the shared base style. The layout's background
 * style then selects an extra style:
 * - DIALOG_STICKERSHEET -- full-width bottom sheet without shade or close button.
 * - DIALOG_BASE_V1 -- narrow side padding, close button hidden.
 *
 * Finally the layout's size, colors, padding and alignment are applied.
 *
 * @param shade The full-screen scrim overlay behind the dialog.
 * @param dialog The dialog container that holds the actual dialog content.
 * @param closeButton The close (X) button inside the dialog.
 */
class DialogStyleController(
    shade: View,
    dialog: View,
    closeButton: View
) : DialogStyle {

    /**
     * The base and size styles run on every apply; the two variant styles are created only when
     * first needed.
     */
    private val shownStyle = ShownDialogStyle(shade, dialog, closeButton)
    private val stickerStyle by lazy { BottomSheetStyle(shade, dialog, closeButton) }
    private val baseStyle by lazy { CompactDialogStyle(dialog, closeButton) }
    private val sizeStyle = DialogSizeStyle(shade, dialog)

    /**
     * Order matters: base style first, then the background-style variant, then layout settings, so
     * later steps overwrite earlier ones.
     */
    override fun apply(dialogData: DialogModel) {
        shownStyle.apply(dialogData)

        when (dialogData.layout?.backgroundStyle) {
            ShapeStyle.DIALOG_BASE_V1 -> baseStyle.apply(dialogData)
            ShapeStyle.DIALOG_STICKERSHEET -> stickerStyle.apply(dialogData)
            else -> {}
        }
        sizeStyle.apply(dialogData)
    }
}
