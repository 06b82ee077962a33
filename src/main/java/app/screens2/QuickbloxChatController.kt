package app.screens2

import app.ui.SdkUtils
import com.gardafen.members.sdk.data.Screen

/**
 * Chat with a care provider in a QuickBlox room (QuickBloxViewController), shown as a modal. It
 * works as the messaging room; a chat that the server marks closed
 * (screen_data "chatSessionIsClosed") is not opened.
 */
class QuickbloxChatController : MessageRoomScreen() {

    companion object {
        /**
         * Whether the chat of a screen may be opened: a missing flag counts as open.
         */
        @JvmStatic
        fun isChatOpen(screen: Screen?): Boolean =
            SdkUtils.getScreenDataValue(screen, "chatSessionIsClosed") != true
    }
}
