package com.ixsafen.android.sdk.capture.upload

/**
 * Why an upload failed: the network could not be reached, or anything else went wrong.
 */
enum class ErrorType {
    /**
     * Used for an IOException from the upload, such as no connection.
     */
    NETWORK,
    GENERIC
}
