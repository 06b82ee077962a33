package app.animation

import app.ui.form.ShapeStyle
import com.gardafen.members.sdk.data.DialogModel

/** The option, in a dialog's data, that lets touches outside the dialog reach the screen. */
private const val NON_BLOCKING_KEY = "non_blocking"

/** The option, in a dialog's data, of how many seconds the dialog stays before it hides itself. */
private const val AUTO_DISMISS_KEY = "auto_dismiss_duration"

/**
 * Whether the screen under the dialog keeps taking touches: so it does for a non-blocking dialog
 * and for a sticker sheet, which sits at the bottom of the screen.
 */
fun isNonBlockingOrStickerSheet(dialog: DialogModel): Boolean =
    dialog.data?.optBoolean(NON_BLOCKING_KEY) == true ||
        dialog.layout?.backgroundStyle == ShapeStyle.DIALOG_STICKERSHEET

/**
 * How long, in ms, the dialog stays before it hides itself; null when it stays until it is
 * closed (no duration, or one of 0 seconds or less).
 */
fun getAutoDismissDuration(dialog: DialogModel): Long? {
    // optDouble gives the 0.0 fallback for a missing or non-numeric value; only missing data
    // returns null here.
    val seconds = dialog.data?.optDouble(AUTO_DISMISS_KEY, 0.0) ?: return null
    // E.g. 2.5 seconds gives 2500 ms; toLong drops any fraction of a ms.
    return if (seconds > 0.0) (seconds * 1000).toLong() else null
}
