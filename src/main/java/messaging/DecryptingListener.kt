package messaging

import com.gardafen.members.sdk.api.ApiCallback
import org.json.JSONObject

/**
 * A [BasePubNubListener] that decrypts incoming PubNub messages using a [DecryptManager]
 * before delivering them to the listener callbacks.
 */
abstract class DecryptingListener(
    private val decryptManager: DecryptManager
) : BasePubNubListener() {

    /**
     * The decrypted result or error comes back on the main thread through DecryptManager.
     */
    override fun handleMessage(message: String) {
        decryptManager.decrypt(
            encryptedMessage = message,
            onSuccess = ::onDecryptedMessageReceived,
            onError = ::onDecryptionError
        )
    }

    /**
     * Called when a message has been successfully decrypted.
     * @param message The decrypted message as a JSONObject.
     */
    abstract fun onDecryptedMessageReceived(message: JSONObject)

    /**
     * Called when an error occurs during message decryption.
     * @param error The error details.
     */
    abstract fun onDecryptionError(error: ApiCallback)
}
