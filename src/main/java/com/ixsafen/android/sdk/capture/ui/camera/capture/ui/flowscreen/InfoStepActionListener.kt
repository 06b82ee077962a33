package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

import androidx.annotation.StringRes

/**
 * Hears the buttons of an info screen, each call naming the screen by its step tag.
 */
internal interface InfoStepActionListener {
    /**
     * The only button of a one-button screen.
     */
    fun onInfoStepAction(screenTag: String)

    /**
     * The secondary button of a two-button screen.
     */
    fun onInfoStepDiscardAction(screenTag: String)

    /**
     * The primary button of a two-button screen.
     */
    fun onInfoStepConfirmAction(screenTag: String)

    /**
     * Takes a string resource id, not text, for the toolbar title.
     */
    fun onInfoStepToolbarTitle(@StringRes toolbarTitleRes: Int)
}
