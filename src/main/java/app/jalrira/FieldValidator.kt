package app.jalrira

import android.os.Handler
import android.os.Looper
import app.base.BaseScreen
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.api.ApiClient
import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Checks a field's value with the server. The value is posted to the path of the field's action
 * under the field's request key (its name when there is none); the answer's "valid" flag decides,
 * and its "message" is kept as the last response of a refused value. Every request gets a new
 * request code; only the answer to the latest request is reported. Callbacks run on the main
 * thread: [onStart] when a request is sent, [onInvalid] for a refused value, [onValid] for an
 * accepted one and [onError] when the server could not be asked.
 */
class FieldValidator(
    private val field: FormField,
    private val controller: BaseScreen?,
    private val onStart: (requestCode: Long, value: String?) -> Unit,
    private val onInvalid: (requestCode: Long, response: String?) -> Unit,
    private val onValid: (requestCode: Long, response: String?) -> Unit,
    private val onError: (requestCode: Long, response: String?) -> Unit,
) {
    /**
     * Every report is posted here, so callbacks always run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The code of the latest request; only an answer carrying this code is reported.
     */
    private val lastRequest = AtomicLong(0)
    private var lastValue: String? = null
    private var lastResponse: String? = null

    /**
     * The server's message for the last refused value, or "Validation Failed" when the server
     * could not be asked; null when it was accepted or not checked.
     */
    fun getLastResponse(): String? = lastResponse

    /** Checks a value that is not empty. */
    fun validate(value: String?) {
        if (!value.isNullOrEmpty()) send(value)
    }

    /** Checks the value now, even when it was checked before. */
    fun validateImmediately(value: String?) {
        send(value)
    }

    /** Checks the value only when it differs from the one checked last. */
    fun validateIfChanged(value: String?) {
        if (value != lastValue) send(value)
    }

    private fun send(value: String?) {
        // Recorded before sending, so validateIfChanged skips this value even when its check
        // fails.
        lastValue = value
        // Leading slashes are dropped, e.g. "/check/zip" becomes "check/zip".
        val path = field.action?.value?.trimStart('/')
        // Incremented before onStart, so any answer still pending for an earlier request is
        // dropped in finish.
        val requestCode = lastRequest.incrementAndGet()
        onStart(requestCode, value)
        // Without a path or API config nothing is sent; the error still goes through finish, so it
        // arrives on the main thread after onStart.
        if (path.isNullOrEmpty() || SdkTracker.apiConfig == null) {
            finish(requestCode) { onError(requestCode, null) }
            return
        }
        // An empty request key counts as none, so the field's name is used.
        val key = if (!field.requestKey.isNullOrEmpty()) field.requestKey else field.name
        val params = HashMap<String, Any>()
        // A null value is posted as an empty string.
        params[key] = value.orEmpty()
        controller?.screenData?.name?.let { params["screen_name"] = it }
        executor.execute {
            // Any exception from the call becomes a null result and is reported as an error.
            val result = runCatching {
                SdkTracker.apiConfig.makeApiCall(ApiClient.HttpMethod.POST, path, params, false)
            }.getOrNull()
            val json = result?.second as? JSONObject
            finish(requestCode) {
                when {
                    // An error unless the call succeeded, with first true, and the body is a JSON
                    // object.
                    result == null || result.first != true || json == null -> {
                        lastResponse = SdkTracker.appTheme.localize("Validation Failed")
                        onError(requestCode, null)
                    }
                    // A missing "valid" flag counts as refused.
                    json.optBoolean("valid", false) -> {
                        lastResponse = null
                        // An empty message is reported as null.
                        onValid(requestCode, json.optString("message").ifEmpty { null })
                    }
                    else -> {
                        lastResponse = json.optString("message").ifEmpty { null }
                        onInvalid(requestCode, lastResponse)
                    }
                }
            }
        }
    }

    /** Runs the report on the main thread, unless a newer request was sent meanwhile. */
    private fun finish(requestCode: Long, report: () -> Unit) {
        mainHandler.post {
            // Compared when the post runs, so a request sent after this one was posted still
            // suppresses it.
            if (requestCode == lastRequest.get()) report()
        }
    }

    private companion object {
        /**
         * Shared by every FieldValidator, so the checks of all fields run one at a time in the
         * order sent.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
