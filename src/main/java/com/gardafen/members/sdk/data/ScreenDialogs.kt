package com.gardafen.members.sdk.data

/**
 * Finds the dialogs that a screen brings with it.
 */
object ScreenDialogs {

    /**
     * The screen's dialog called [name], or null when it has none of that name.
     */
    @JvmStatic
    fun dialogByName(screen: Screen?, name: String): DialogModel? =
        screen?.dialogs?.firstOrNull { it.name == name }
}
