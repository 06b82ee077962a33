/*
 * Turns an API response into a follow-up action. Responses with errors always yield a
 * ResponseAction, even when they also come from the message room. Other message-room responses
 * close the modal, and anything else yields null, meaning no action.
 */
package response

import app.action.Action
import app.action.CloseModalAction
import app.action.ResponseAction
import com.gardafen.members.sdk.api.ApiResponse
import app.screen.VcDataProvider
import app.screens2.MessageRoomScreen

class ResponseMapper(private val vcDataProvider: VcDataProvider) : ResponseParser {

    override fun parse(response: ApiResponse): Action? {
        return when {
            response.hasErrors() -> ResponseAction(response, vcDataProvider)
            MessageRoomScreen.isFromMessageRoom(response.responseJson) ->
                    CloseModalAction(response.responseJson, vcDataProvider)
            else -> null
        }
    }
}
