package com.ixsafen.android.sdk.capture.network

import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.ui.camera.document.liveness.DocumentLivenessResponse
import io.reactivex.rxjava3.core.Single
import java.io.File

/**
 * The capture SDK's calls to its server.
 */
internal interface IxsafenApiService {
    /**
     * Sends the pictures and the video of one document liveness session; a failure comes as the
     * Single's error (an IOException when the server could not be reached).
     */
    fun uploadDocumentLiveness(files: List<File>, documentType: DocumentType?): Single<DocumentLivenessResponse>
}
