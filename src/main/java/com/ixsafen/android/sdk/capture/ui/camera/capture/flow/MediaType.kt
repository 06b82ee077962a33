package com.ixsafen.android.sdk.capture.ui.camera.capture.flow

/**
 * Kind of file a result screen shows back to the member.
 */
enum class MediaType {
    /**
     * Tells the result screen how to render the file at ScreenConfig.Result.uri.
     */
    IMAGE,
    VIDEO
}
