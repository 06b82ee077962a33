package com.ixsafen.android.sdk.capture.ui.camera.capture.flow

import androidx.annotation.StringRes

/**
 * What the capture screen's toolbar shows while a step is displayed.
 */
internal data class ToolbarConfig(@StringRes val titleRes: Int)
