/*
 * Builds an OkHttp POST whose body is a multipart form with one text part per map entry, and
 * returns the unexecuted Call for the caller to run.
 */
package session3

import okhttp3.Call
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request

class MultipartCallFactory {

    /**
     * One client per factory instance, shared by every call it creates.
     */
    private val client = OkHttpClient()

    fun createCall(
        url: String,
        formDataParams: Map<String, String>
    ): Call {
        val multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

        formDataParams.forEach { (key, value) ->
            multipartBodyBuilder.addFormDataPart(key, value)
        }

        val request = Request.Builder()
            .url(url)
            .post(multipartBodyBuilder.build())
            .build()

        return client.newCall(request)
    }
}
