package com.ixsafen.android.sdk.capture.ui.camera.document.liveness

import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider
import com.ixsafen.android.sdk.capture.internal.util.logging.Timber
import com.ixsafen.android.sdk.capture.network.IxsafenApiService
import com.ixsafen.android.sdk.capture.upload.ErrorType
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import java.io.IOException

/**
 * Uploads the files of a document liveness session and tells its listener how it went, on the
 * ui scheduler.
 */
internal class DocumentLivenessService(
    private val apiService: IxsafenApiService,
    private val schedulersProvider: SchedulersProvider
) {
    /**
     * Results that arrive while no listener is set are dropped.
     */
    private var fileUploadListener: FileUploadListener? = null
    private var uploadDisposable: Disposable? = null

    fun setFileUploadListener(listener: FileUploadListener) {
        fileUploadListener = listener
    }

    /**
     * Uploads every file in filesDir whose name holds sessionId, oldest name first; with none,
     * the listener hears onFilesNotFound and nothing is sent. A running upload is dropped.
     */
    fun uploadDocLivenessFiles(filesDir: File, sessionId: String, documentType: DocumentType?) {
        // listFiles gives null when filesDir is not a readable directory, and that counts as no
        // files.
        val files = filesDir.listFiles { file -> file.isFile && file.name.contains(sessionId) }
            ?.sortedBy { it.name }
            .orEmpty()
        if (files.isEmpty()) {
            fileUploadListener?.onFilesNotFound()
            return
        }
        // Disposed only once there are files to send, so a call that finds none leaves a running
        // upload going.
        uploadDisposable?.dispose()
        uploadDisposable = apiService.uploadDocumentLiveness(files, documentType)
            .subscribeOn(schedulersProvider.io)
            .observeOn(schedulersProvider.ui)
            .subscribe({ response ->
                fileUploadListener?.onFilesUploaded(response)
            }, { error ->
                Timber.e(error, "Document liveness upload failed")
                // Only an IOException, such as no connection or a timeout, counts as NETWORK. HTTP
                // error replies come as other exceptions and map to GENERIC.
                fileUploadListener?.onFileUploadFailed(if (error is IOException) ErrorType.NETWORK else ErrorType.GENERIC)
            })
    }
}
