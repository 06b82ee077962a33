package app.screens2

import android.text.Editable
import android.text.TextWatcher
import app.chat.ErrorMessageListener
import app.network.ChatService
import app.network.RosterEntry
import app.ui.ScreenParser
import app.ui.SdkUtils
import app.util.DebugLog
import com.gardafen.members.sdk.data.Screen
import com.quickblox.chat.model.QBChatMessage
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.chatstates.ChatState
import org.json.JSONArray
import org.json.JSONObject
import xmpp.error.XmppErrorException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Chat with a care provider in a QuickBlox room (QuickBloxViewController), shown as a modal. It
 * works as the messaging room; a chat that the server marks closed
 * (screen_data "chatSessionIsClosed") is not opened. With screen_data "chat_auth" {host, port,
 * domain, user_id, password, room_jid}, the chat goes over the chat service's XMPP connection
 * instead: while the screen is shown the member is logged in and in the dialog's room, a message
 * is sent to the room, and each message of the room is added as a bubble of its sender (named by
 * screen_data "participants"). While the member types, the room hears that the member is typing
 * (composing), and that the member stopped once the prompt is empty again; the sender of each
 * message of another occupant, once shown, hears that it was delivered and read.
 */
class QuickbloxChatController : MessageRoomScreen() {

    companion object {
        private const val CHAT_AUTH_KEY = "chat_auth"
        private const val PARTICIPANTS_KEY = "participants"

        /**
         * Whether the chat of a screen may be opened: a missing flag counts as open.
         */
        @JvmStatic
        fun isChatOpen(screen: Screen?): Boolean =
            SdkUtils.getScreenDataValue(screen, "chatSessionIsClosed") != true
    }

    /** Logs in, joins, sends and leaves off the main thread, one at a time. */
    private val chatExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** True from the start of the chat's login until the chat is left or its login fails. */
    @Volatile
    private var chatStarted = false

    /** The dialog's room, once joined. */
    @Volatile
    private var chatRoom: RosterEntry? = null

    private val roomListener = object : ErrorMessageListener<RosterEntry> {
        override fun processMessage(room: RosterEntry, chatMessage: QBChatMessage) {
            // The member's own messages also come back from the room. They are told apart by
            // comparing the sender id with the room nickname, both as text.
            val own = chatMessage.senderId?.toString() == room.mucChat?.nickname?.toString()
            addChatMessage(chatMessage, own)
            // Only messages from others that have a body get the delivered and read marker. The
            // room subject and the member's own echoes do not.
            if (chatMessage.smackMessage.body != null && !own) {
                // Sent on the chat executor, so it queues behind the join and stays off the
                // listener's thread.
                chatExecutor.execute {
                    try {
                        room.sendDeliveredAndReadStatus(chatMessage)
                    } catch (e: Exception) {
                        DebugLog.logError(this@QuickbloxChatController, " chat read marker not sent: $e")
                    }
                }
            }
        }

        override fun processError(room: RosterEntry, xmppErrorException: XmppErrorException, chatMessage: QBChatMessage) {
            DebugLog.logError(this@QuickbloxChatController, " chat error: $xmppErrorException")
        }
    }

    override fun startWebsocket() {
        super.startWebsocket()
        // Without chat_auth the screen stays a plain messaging room.
        val auth = SdkUtils.getScreenDataValue(screenData, CHAT_AUTH_KEY) as? JSONObject ?: return
        // A second start while logged in or logging in does nothing, so the room is joined only
        // once.
        if (chatStarted) {
            return
        }
        // This is set before the task is queued. A stop that comes during login then queues its
        // leave behind that login on the single thread.
        chatStarted = true
        val context = activity.applicationContext
        chatExecutor.execute {
            try {
                val service = ChatService.getInstance()
                service.login(context, auth.getString("host"), auth.getInt("port"), auth.getString("domain"),
                    auth.getString("user_id"), auth.getString("password"))
                // A missing key in chat_auth throws there and is handled as a failed login.
                val room = service.groupChatManager.createRoom(auth.getString("room_jid"))
                room.addMessageListener(roomListener)
                room.join(auth.getString("user_id"))
                // Set only after the join. Any task queued later sees the room; after a failed
                // login it stays null.
                chatRoom = room
            } catch (e: Exception) {
                // Lets a later start try the login again.
                chatStarted = false
                DebugLog.logError(this, " chat login failed: $e")
            }
        }
    }

    override fun stopWebsocket() {
        super.stopWebsocket()
        if (!chatStarted) {
            return
        }
        // Cleared at once, so submit and the prompt fall back right away. The leave itself waits
        // behind any queued login or send.
        chatStarted = false
        chatExecutor.execute {
            val room = chatRoom
            chatRoom = null
            try {
                room?.leave()
            } catch (e: Exception) {
                DebugLog.logError(this, " chat leave failed: $e")
            }
            // Logout runs even when leaving failed or no room was joined.
            ChatService.getInstance().logout()
        }
    }

    /** The prompt, whose text tells the chat's room whether the member is typing. */
    override fun setupPrompt() {
        super.setupPrompt()
        chatPrompt.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (!chatStarted) {
                    return
                }
                // An empty prompt sends paused and any text sends composing. A state is sent on
                // every text change.
                val state = if (s.isNullOrEmpty()) ChatState.paused else ChatState.composing
                chatExecutor.execute {
                    try {
                        chatRoom?.sendTypingStatus(state)
                    } catch (e: Exception) {
                        DebugLog.logError(this@QuickbloxChatController, " chat typing state not sent: $e")
                    }
                }
            }
        })
    }

    /**
     * Sends the typed message to the dialog's room once the chat has joined it; without a chat, as
     * the messaging room does.
     */
    override fun onSubmit(text: String?) {
        // With no started chat (no chat_auth, a failed login, or after leaving), the message goes
        // as the messaging room sends it.
        if (!chatStarted) {
            super.onSubmit(text)
            return
        }
        if (text.isNullOrBlank()) {
            return
        }
        val message = Message()
        message.body = text
        // Queued behind the login, so it sees the joined room. If that login failed, chatRoom is
        // null and nothing is sent.
        chatExecutor.execute {
            try {
                chatRoom?.sendMessage(QBChatMessage(message))
            } catch (e: Exception) {
                DebugLog.logError(this, " chat message not sent: $e")
            }
        }
        // Runs at once, whether or not the queued send later succeeds.
        onMessageSent()
    }

    /**
     * A message of the room, as a bubble of its sender (the member's own on the member's side),
     * with its time in gray under it, as the room's kept messages show it; one without a body (the
     * room's subject) shows nothing.
     */
    private fun addChatMessage(chatMessage: QBChatMessage, own: Boolean) {
        val body = chatMessage.smackMessage.body ?: return
        val participant = findParticipant(chatMessage.senderId)
        // The time shown is when the message arrives on the device, with a numeric zone offset
        // such as +0100.
        val data = JSONObject()
            .put("bubbleTimestamp", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date()))
            .put("participant", participant)
            .put("timestampLabelColor", "gray")
        // Built as a messageRoomBubble field so the parser renders it like the room's kept
        // bubbles. Its name is unique per message id.
        val field = JSONObject()
            .put("name", "chatMessage" + chatMessage.id)
            .put("type", "messageRoomBubble")
            .put("title", body)
            .put("data", data)
        if (own) {
            field.put("params", "JalriRaOptionRight")
        }
        insertParticipantMessage(ScreenParser.parseField(field, null, false, screenData, null), -1)
        scrollToBottom()
    }

    /** The participant of the screen data with this id, or one that has only the id. */
    private fun findParticipant(senderId: Int?): JSONObject {
        // A missing or non-array participants list falls through to the id-only participant.
        val participants = SdkUtils.getScreenDataValue(screenData, PARTICIPANTS_KEY) as? JSONArray
        for (i in 0 until (participants?.length() ?: 0)) {
            val participant = participants!!.optJSONObject(i) ?: continue
            // A null sender matches no one.
            if (senderId != null && participant.optInt("participantId", -1) == senderId) {
                return participant
            }
        }
        // In the fallback, imageUrl is the text "null", not a JSON null, and a missing id becomes
        // -1.
        return JSONObject().put("participantId", senderId ?: -1).put("imageUrl", "null")
    }
}
