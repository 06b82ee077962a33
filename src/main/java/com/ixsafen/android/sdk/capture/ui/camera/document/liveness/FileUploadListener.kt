package com.ixsafen.android.sdk.capture.ui.camera.document.liveness

import com.ixsafen.android.sdk.capture.upload.ErrorType

/**
 * Hears how an upload of captured files ended.
 */
internal interface FileUploadListener {
    fun onFilesUploaded(documentResponse: DocumentLivenessResponse)

    /**
     * No captured file of the session was found.
     */
    fun onFilesNotFound()

    /**
     * NETWORK for an I/O failure, and GENERIC for anything else, including server error replies.
     */
    fun onFileUploadFailed(errorType: ErrorType)
}
