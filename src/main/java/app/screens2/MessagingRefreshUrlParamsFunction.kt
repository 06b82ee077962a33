/*
 * Wraps a MessageRoomScreen as a no-argument function that asks it for its messaging refresh URL
 * parameters on every call.
 */
package app.screens2

internal class MessagingRefreshUrlParamsFunction(
    private val receiver: MessageRoomScreen
) : () -> Map<String, Any> {
    override fun invoke(): Map<String, Any> {
            return receiver.getMessagingRefreshUrlParams()
        }
    }
