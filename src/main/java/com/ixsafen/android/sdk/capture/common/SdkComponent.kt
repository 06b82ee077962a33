package com.ixsafen.android.sdk.capture.common

import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.DocumentLivenessFlow

/**
 * The capture SDK's shared objects, and the injection of the screens that need them.
 */
internal class SdkComponent {

    /**
     * The flow takes everything it needs through its constructor, so nothing is set here.
     */
    fun inject(flow: DocumentLivenessFlow) = Unit
}
