package app.base

import json.JsonDeserializer
import json.JsonDeserializerRegistry
import app.paypal.PaypalClient
import app.paypal.PriceCallback
import app.ui.LifecycleListener
import app.ui.SdkUtils
import app.ui.logError
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import org.json.JSONObject

/**
 * A conditional util fragment for PayPal payment forms.
 *
 * This fragment extends [BaseScreen] and manages the initialization and logic associated with
 * PayPal payment fields on a screen. It uses a [PaypalClient] to handle payment processing.
 *
 * Note: This fragment only functions if the payment field enables the PayPal handler via the
 * `JalriRaOptionPaypalButton` field parameter. Otherwise, it will ignore the payment field.
 */
class PaypalFieldFragment : BaseScreen() {

    /**
     * Helper client for handling PayPal payment requests.
     */
    private val paypalClient: PaypalClient by lazy { PaypalClient(this) }

    companion object {}

    /**
     * Handles user inputs, binds form fields, and initializes app components.
     *
     * @param screen the [Screen] to bind
     */
    override fun bindScreen(screen: Screen) {
        super.bindScreen(screen)

        bindPaypalButton()
    }

    /**
     * Binds the PayPal button and enables it if conditions are met.
     * 
     * This method retrieves the PayPal payment fields, extracts details and updates the 
     * UI accordingly.
     */
    private fun bindPaypalButton() {
        // Only the first field flagged with JalriRaOptionPaypalButton is bound; screens without
        // one are left untouched.
        screenData.fields.find {
            it?.params?.contains("JalriRaOptionPaypalButton") == true
        }?.let { field ->
            val value = SdkUtils.getFieldDataValue(field, "price")

            // A JSON price needs a registered String deserializer; if none is registered, the
            // failure is logged and the result is null.
            val priceAmount: String? = when (value) {
                is JSONObject -> runCatching {
                    // The unchecked cast trusts that the registry entry for String produces
                    // strings.
                    JsonDeserializerRegistry.jsonDeserializableMap[String::class] as JsonDeserializer<String>?
                        ?: throw IllegalStateException(
                            "No [${JsonDeserializer::class.simpleName}] found for class ${String::class}" +
                                ". It should be added manually to " +
                                "${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
                        )
                }.onFailure { JsonDeserializerRegistry.logError(it.message) }
                    .getOrNull()
                    ?.fromJsonOrNull(value)
                else -> null
            } ?: value as? String

            // The price is read once, at bind time. A null price makes the action do nothing, with
            // no error shown.
            field.setOnActionListener {
                if (priceAmount != null) {
                    fetchPaypalPrice(it, priceAmount)
                }
            }
        }
    }

    /**
     * Fetches the PayPal price using the PayPal callback.
     *
     * This method initiates the process of getting the payment price by invoking the
     * [PaypalClient].
     *
     * @param field The [FormField] associated with the payment request.
     * @param price The static price of the payment field.
     */
    private fun fetchPaypalPrice(field: FormField, price: String) {
        // Everything except digits, commas and periods is stripped before the price is sent; e.g.
        // "$1,234.50 USD" becomes "1,234.50".
        paypalClient.updatePrice(
            price.replace("[^0-9,.]+".toRegex(), ""),
            PaypalPriceCallback(field.view as? LifecycleListener, this, field)
        )
    }

    /**
     * Callback implementation for handling delegated PayPal payment responses.
     * 
     * @property listener The lifecycle listener for managing PayPal events.
     * @property fragment The parent [PaypalFieldFragment] instance.
     * @property field The [FormField] associated with the payment request.
     */
    class PaypalPriceCallback(
        private val listener: LifecycleListener?,
        private val fragment: PaypalFieldFragment,
        private val field: FormField
    ) : PriceCallback {

        /**
         * Invoked when the loading state of the PayPal price changes.
         *
         * @param loading True if loading, false otherwise.
         */
        override fun onPriceLoading(loading: Boolean) {
            // A field view that is not a LifecycleListener gets no loading feedback.
            listener?.apply {
                if (loading) onStart() else onStop()
            }
        }

        /**
         * Invoked when an error occurs while fetching the PayPal price.
         *
         * @param error The error message; nothing is shown when it is null or empty.
         */
        override fun onPriceError(error: String?) {
            // Null or empty errors are dropped silently, so the user sees nothing for them.
            if (error.isNullOrEmpty()) return

            // Errors are shown at activity level, not on the field.
            fragment.activity.showError(error)
        }

        /**
         * Performs the action of the associated field.
         */
        override fun onPriceRetry() = fragment.performAction(field.action, field)
    }
}
