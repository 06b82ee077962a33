package com.ixsafen.android.sdk.capture.component.active.video.capture.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * The capture server's answer to a face video upload: the id it keeps the media under.
 */
internal data class AVCUploadResponse(
    @SerializedName("media_id") val mediaId: String
)
