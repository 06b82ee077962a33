package com.ixsafen.android.sdk.capture.ui.camera.capture.ui

/**
 * Colour scheme of a flow screen: DARK over the camera preview, LIGHT on plain screens.
 */
enum class ThemeStyle {
    DARK,
    /**
     * InfoFlow uses LIGHT for its only screen, which needs no camera.
     */
    LIGHT
}
