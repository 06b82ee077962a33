package app.paypal

import android.os.Handler
import android.os.Looper
import android.util.Pair
import app.base.BaseScreen
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.api.ApiCallback
import com.gardafen.members.sdk.api.ApiClient
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Sends the price of a PayPal payment to the server and keeps the PayPal token that it answers
 * with in the request values of [screen], so that the screen's next submit pays with PayPal.
 *
 * @property screen The screen that holds the payment field.
 */
class PaypalClient(private val screen: BaseScreen) {

    /**
     * Answers are posted here so that every PriceCallback call runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Posts [price] (digits, commas and periods only) with the screen's request values to the
     * PayPal price path on a background thread, then reports to [callback] on the main thread:
     * loading, then either an error or a retry of the payment action once the token is stored.
     *
     * @param price The amount to charge, e.g. "1,234.50".
     * @param callback Receives the progress and the outcome.
     */
    fun updatePrice(price: String, callback: PriceCallback) {
        callback.onPriceLoading(true)
        // A copy, so the amount and the screen name go only to this request and not into the
        // screen's values.
        val params = HashMap<String, Any>(screen.formParams.params)
        // Only commas are dropped: "1,234.50" is sent as "1234.50".
        params[PARAM_AMOUNT] = price.replace(",", "")
        screen.screenData?.name?.let { params["screen_name"] = it }
        executor.execute {
            // A thrown exception becomes a null result, which is reported as an error with a null
            // message.
            val result: Pair<Boolean, *>? = runCatching {
                SdkTracker.apiConfig.makeApiCall(ApiClient.HttpMethod.POST, PRICE_PATH, params, false)
            }.getOrNull()
            mainHandler.post { deliver(result, callback) }
        }
    }

    /** Stores the token of an accepted price, or reports why the price was refused. */
    private fun deliver(result: Pair<Boolean, *>?, callback: PriceCallback) {
        // Loading ends before either outcome is reported.
        callback.onPriceLoading(false)
        val json = result?.second as? JSONObject
        // Anything but a true flag paired with a JSON object counts as refused.
        if (result == null || result.first != true || json == null) {
            callback.onPriceError((result?.second as? ApiCallback)?.message ?: result?.let { ApiClient.extractErrorMessage(it) })
            return
        }
        val token = json.optString(PARAM_TOKEN)
        // optString gives an empty string for a missing key, so an answer without a token counts
        // as refused.
        if (token.isEmpty()) {
            callback.onPriceError(ApiClient.extractErrorMessage(result) ?: json.optString("message").ifEmpty { null })
            return
        }
        // Written into the screen's own values, unlike the copy sent above, so the next submit
        // carries it.
        screen.formParams.params[PARAM_TOKEN] = token
        callback.onPriceRetry()
    }

    private companion object {
        /** The server path that turns an amount into a PayPal token. */
        const val PRICE_PATH = "payments/paypal/price"

        /** The request key of the amount. */
        const val PARAM_AMOUNT = "amount"

        /** The answer's and the request values' key of the PayPal token. */
        const val PARAM_TOKEN = "paypal_token"

        /**
         * One thread shared by all instances, so price requests run one at a time, in order.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
