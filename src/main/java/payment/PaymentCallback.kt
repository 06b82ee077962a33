/*
 * Callbacks for payment start, a processing flag, and cancellation with an optional string.
 */
package payment

interface PaymentCallback {
    fun onPaymentStart()
    fun setProcessing(processing: Boolean)
    fun onPaymentCancel(userCanceled: String?=null)
}
