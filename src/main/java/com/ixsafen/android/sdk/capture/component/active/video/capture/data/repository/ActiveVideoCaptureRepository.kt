/*
 * Uploads a recorded face video to the capture server as a multipart request: the file as "media",
 * a fixed media type label as plain text, and the device metadata serialized to JSON. The request
 * parts are built only when the returned Single is subscribed.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.data.repository

import com.google.gson.Gson
import com.ixsafen.android.sdk.capture.component.active.video.capture.data.remote.ActiveVideoCaptureApi
import com.ixsafen.android.sdk.capture.component.active.video.capture.data.remote.model.AVCUploadResponse
import com.ixsafen.android.sdk.capture.utils.DeviceMetadataProvider
import io.reactivex.rxjava3.core.Single
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/**
 * Sends a recorded face video to the capture server, with the device's metadata.
 */
internal class ActiveVideoCaptureRepository(
    private val api: ActiveVideoCaptureApi,
    private val deviceMetadataProvider: DeviceMetadataProvider,
    private val gson: Gson
) {

    /**
     * Single.defer makes each subscription, a retry included, re-read the file and the metadata
     * and send a new request.
     */
    fun upload(video: File): Single<AVCUploadResponse> = Single.defer {
        api.uploadFaceScan(
            MultipartBody.Part.createFormData("media", video.name, video.asRequestBody(VIDEO_TYPE.toMediaType())),
            MEDIA_TYPE.toRequestBody(TEXT_TYPE.toMediaType()),
            gson.toJson(deviceMetadataProvider.provide()).toRequestBody(JSON_TYPE.toMediaType())
        )
    }

    /**
     * The media label sent with every upload and the content types of the three parts.
     */
    private companion object {
        const val MEDIA_TYPE = "face_video"
        const val VIDEO_TYPE = "video/mp4"
        const val TEXT_TYPE = "text/plain"
        const val JSON_TYPE = "application/json"
    }
}
