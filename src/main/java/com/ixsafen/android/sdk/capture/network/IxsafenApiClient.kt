package com.ixsafen.android.sdk.capture.network

import com.gardafen.members.sdk.api.ApiClient
import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.ui.camera.document.liveness.DocumentLivenessResponse
import io.reactivex.rxjava3.core.Single
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import java.io.File

/**
 * The capture server's calls over HTTP, authorized by the flow's SDK token. The capture server is
 * the app's server (ApiClient.baseUrl).
 */
internal class IxsafenApiClient(private val sdkToken: String?) : IxsafenApiService {

    private val client = OkHttpClient()

    /**
     * POSTs the files as the multipart parts "files" of ixsafen/document_liveness, with the
     * document type; a refused upload fails with an IllegalStateException.
     */
    override fun uploadDocumentLiveness(files: List<File>, documentType: DocumentType?): Single<DocumentLivenessResponse> =
        Single.fromCallable {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                documentType?.let { addFormDataPart("document_type", it.name) }
                files.forEach { addFormDataPart("files", it.name, it.asRequestBody(mediaType(it))) }
            }.build()
            val request = Request.Builder()
                .url("${ApiClient.baseUrl}/ixsafen/document_liveness")
                .header("Authorization", "Token token=$sdkToken")
                .post(body)
                .build()
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "Upload refused: ${response.code}" }
                val json = JSONObject(response.body!!.string())
                val names = json.getJSONArray("file_names")
                DocumentLivenessResponse(json.getString("id"), (0 until names.length()).map { names.getString(it) })
            }
        }

    private fun mediaType(file: File) =
        (if (file.name.endsWith(".mp4")) "video/mp4" else "image/jpeg").toMediaType()
}
