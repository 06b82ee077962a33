package com.ixsafen.android.sdk.capture.component.active.video.capture.data.mapper.util

import android.content.res.Resources
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixsafen.android.sdk.capture.R
import retrofit2.HttpException
import java.io.IOException

/**
 * The message of a failed upload: the capture server's own ("error" of its answer) for a refused
 * one, the network message when the server could not be reached.
 */
internal class ThrowableToErrorMessageMapper(
    private val gson: Gson,
    private val resources: Resources
) {

    /**
     * string() consumes the error body, so it can be read only once. A body that isn't JSON, or
     * has no string "error", falls back to the HTTP message, e.g. "Not Found". Other throwables
     * without a message map to "".
     */
    fun map(throwable: Throwable): String = when (throwable) {
        is HttpException -> throwable.response()?.errorBody()?.string()
            ?.let { runCatching { gson.fromJson(it, JsonObject::class.java)?.get("error")?.asString }.getOrNull() }
            ?: throwable.message()
        is IOException -> resources.getString(R.string.ixsafen_avc_error_network)
        else -> throwable.message.orEmpty()
    }
}
