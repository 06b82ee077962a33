package com.gardafen.members.sdk.data

/**
 * Finds the dialogs that a screen's definition carries (its "dialogs"), by name.
 */
object DialogRegistry {
    /**
     * The dialog of the screen with that name; null when the screen has none.
     */
    @JvmStatic
    fun dialogByName(screen: Screen?, name: String?): DialogModel? =
        screen?.dialogs?.firstOrNull { it.name == name }
}
