package app.animation

import com.gardafen.members.sdk.data.DialogModel

/**
 * Applies style-specific background and layout to a dialog view.
 *
 * Each style implementation configures the dialog's visual appearance
 * (background, padding, elevation, layout params) according to the
 * dialog's data.
 */
interface DialogStyle {

    /**
     * Called on every show, so each style must set every property it owns rather than rely on
     * earlier state.
     */
    fun apply(dialogData: DialogModel)
}
