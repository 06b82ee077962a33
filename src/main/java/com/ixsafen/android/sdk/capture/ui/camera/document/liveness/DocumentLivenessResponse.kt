package com.ixsafen.android.sdk.capture.ui.camera.document.liveness

import java.io.Serializable

/**
 * The server's answer to a document liveness upload: the id it filed the captures under, and
 * the names of the files it took.
 */
internal data class DocumentLivenessResponse(
    val id: String,
    val fileNames: List<String>
) : Serializable
