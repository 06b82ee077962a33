package com.ixsafen.android.sdk.capture.common

/**
 * Holds the capture SDK's one component, made on first use.
 */
internal class SdkController private constructor() {

    private val component: SdkComponent by lazy { SdkComponent() }

    fun getSdkComponent(): SdkComponent = component

    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so threads racing on first use still share one
         * controller and one component.
         */
        private val controller: SdkController by lazy { SdkController() }

        @JvmStatic
        fun getInstance(): SdkController = controller
    }
}
