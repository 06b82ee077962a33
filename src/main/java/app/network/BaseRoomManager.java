package app.network;

import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;

/**
 * Base of the managers of chat rooms: a subclass says which stanzas are its messages, which room an
 * outgoing message belongs to and how a message is sent to a room; this class reports sent
 * messages to their room.
 */
public abstract class BaseRoomManager extends BaseChatManager {

    protected BaseRoomManager(XMPPConnection connection) {
        super(connection);
    }

    /** The stanzas this manager handles as room messages. */
    protected abstract StanzaFilter getMessageFilter();

    /** The room an outgoing message is addressed to, or null when it is none of this manager's. */
    protected abstract ChatRoom getRoomForMessage(Message smackMessage);

    /** Sends a message to a room. */
    protected abstract void sendMessage2(QBChatMessage chatMessage, ChatRoom chatRoom)
            throws SmackException.NotConnectedException, InterruptedException;

    /** Tells the room the message was addressed to that it has been sent. */
    protected void onMessageSent(Message smackMessage, QBChatMessage chatMessage) {
        // A message addressed to none of this manager's rooms is ignored.
        ChatRoom room = getRoomForMessage(smackMessage);
        if (room != null) {
            // smackMessage only picks the room; the room is told with chatMessage.
            room.notifyMessageSent(chatMessage);
        }
    }
}
