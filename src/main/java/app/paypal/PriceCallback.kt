package app.paypal

/**
 * Receives the progress and the outcome of a PayPal price update sent by [PaypalClient].
 *
 * Every method is called on the main thread.
 */
interface PriceCallback {

    /**
     * Called with true when the price request starts and with false when its answer arrives.
     *
     * @param loading True while the request runs.
     */
    fun onPriceLoading(loading: Boolean)

    /**
     * Called when the server refused the price or could not be reached.
     *
     * @param error The message to show, or null when the answer carried none.
     */
    fun onPriceError(error: String?)

    /**
     * Called when the server accepted the price and its PayPal token is stored in the screen's
     * request values: the payment action can now be run again with it.
     */
    fun onPriceRetry()
}
