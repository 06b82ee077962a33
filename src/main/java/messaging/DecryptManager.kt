/*
 * Decrypts PubNub payloads by posting them to a server endpoint and handing the parsed JSON back
 * to the caller. The request parameters are built on the calling thread. The POST runs on a
 * private single background thread, and the outcome is posted back to the main thread. The outcome
 * then goes to one of two callbacks, or to neither. A result counts as success only when the API
 * pair reports true and carries a JSONObject that passes isSuccess.
 */
package messaging

import android.os.Handler
import android.os.Looper
import android.util.Pair
import app.ui.util.isSuccess
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.api.ApiClient
import com.gardafen.members.sdk.api.ApiCallback
import com.gardafen.members.sdk.api.FormParams
import com.gardafen.members.sdk.data.Action
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DecryptManager(
    private val decryptAction: Action,
    private val urlRequest: FormParams,
    private val additionalRequestParams: () -> Map<String, Any?>? = { null }
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    // A single worker runs requests one at a time, in the order decrypt was called, so results
    // also arrive on the main thread in that order.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Decrypts the given encrypted message asynchronously.
     *
     * @param encryptedMessage The encrypted message to decrypt.
     * @param onSuccess Callback invoked with the decrypted [JSONObject] on success.
     * @param onError Callback invoked with the [ApiCallback] on error.
     */
    fun decrypt(
        encryptedMessage: String,
        onSuccess: (JSONObject) -> Unit,
        onError: (ApiCallback) -> Unit
    ) {
        // Built before the task is queued, so the parameters reflect the current user and extra
        // params at call time rather than when the request actually runs.
        val requestParams = buildRequestParams(encryptedMessage)

        executor.execute {
            val apiResult = sendDecryptionRequest(requestParams)

            mainHandler.post {
                dispatchResult(
                    result = apiResult, onSuccess = onSuccess, onError = onError
                )
            }
        }
    }

    private fun buildRequestParams(encryptedMessage: String): HashMap<String, Any?> {
        // Writes go into urlRequest's own params, so values from an earlier call stay there unless
        // a later call replaces them.
        val params = urlRequest.params
        params["encrypt_message"] = encryptedMessage
        SdkTracker.currentUser?.let { params["logged_in_member_id"] = it.memberID }
        // Applied after the message and member id, so extra params using the same keys overwrite
        // those two entries.
        additionalRequestParams()?.let { params.putAll(it) }
        decryptAction.data?.let { urlRequest.addJsonParams(it) }
        // Returns a new HashMap copied from urlRequest.params, so the background request works on
        // its own map rather than the shared one.
        return HashMap(urlRequest.params)
    }

    // Runs on the executor thread and blocks it until the call returns. Pair.first reports
    // success, and Pair.second carries either the response body or an ApiCallback.
    private fun sendDecryptionRequest(params: HashMap<String, Any?>): Pair<Boolean, *> =
        SdkTracker.apiConfig.makeApiCall(
            ApiClient.HttpMethod.POST,
            decryptAction.value,
            params,
            false
        )

    private fun dispatchResult(
        result: Pair<Boolean, *>,
        onSuccess: (JSONObject) -> Unit,
        onError: (ApiCallback) -> Unit
    ) {
        when {
            // Example: Pair(true, json) where json fails isSuccess is not a success. Its second is
            // not an ApiCallback either, so neither callback fires.
            result.isSuccessResponse() -> onSuccess(result.second as JSONObject)
            result.second is ApiCallback -> onError(result.second as ApiCallback)
        }
    }

    /**
     * Checks whether the result is a success response.
     * Requires both [Pair.first] = true and a [JSONObject] in [Pair.second] that counts as successful.
     */
    private fun Pair<Boolean, *>.isSuccessResponse(): Boolean {
        if (!this.first) return false
        // The as? cast turns a null or non-JSONObject second into false instead of throwing
        // ClassCastException.
        val json = this.second as? JSONObject ?: return false
        return json.isSuccess()
    }
}
