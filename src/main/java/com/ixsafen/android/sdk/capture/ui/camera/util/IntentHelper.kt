/*
 * Packs a document liveness response into a result intent under one extra key.
 */
package com.ixsafen.android.sdk.capture.ui.camera.util

import android.content.Intent
import com.ixsafen.android.sdk.capture.ui.camera.document.liveness.DocumentLivenessResponse

/**
 * Result intents of the capture flows.
 */
internal object IntentHelper {
    const val EXTRA_DOCUMENT_LIVENESS_RESULT = "ixsafen_document_liveness_result"

    /**
     * The response goes in as a Serializable extra and is read back by that key.
     */
    fun toIntent(documentResponse: DocumentLivenessResponse): Intent =
        Intent().putExtra(EXTRA_DOCUMENT_LIVENESS_RESULT, documentResponse)
}
