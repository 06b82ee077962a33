/*
 * Builds and sends status stanzas about a chat: typing state, delivered receipts and read
 * receipts, each through the connection passed in, with no state kept between calls. The
 * QBChatMessage builders make each stanza. The methods differ in where the recipient, message id
 * and dialog id come from, and in whether a lost connection reaches the caller.
 */
package app.network;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBChatMessageExtension;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jxmpp.jid.impl.JidCreate;

public class ChatStatusSender {

    /**
     * The state goes to the dialog's address (the room's JID for a group chat). A lost connection
     * is passed on to the caller.
     */
    void sendTypingStatus(XMPPConnection connection, String dialogId, Message.Type messageType,
            ChatState typingState) throws SmackException.NotConnectedException, InterruptedException {
        Message typingMessage =
                QBChatMessage.buildTypingStatusMessage(dialogId, messageType, typingState);
        // fromOrThrowUnchecked throws an unchecked exception when dialogId is not a valid JID, so
        // a bad id fails before anything is sent.
        typingMessage.setTo(JidCreate.fromOrThrowUnchecked(dialogId));
        connection.sendStanza(typingMessage);
    }

    /**
     * A lost connection or an interruption is printed and not rethrown, so callers never receive
     * those exceptions from this method.
     */
    void sendDeliveredStatus(XMPPConnection connection, QBChatMessage chatMessage)
            throws SmackException.NotConnectedException, InterruptedException {
        Message deliveredMessage =
                QBChatMessage.buildDeliveredOrReadStatusMessage(true, chatMessage.getSenderId(), chatMessage.getId(),
                        chatMessage.getDialogId());
        try {
            connection.sendStanza(deliveredMessage);
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works from a raw Smack stanza instead of a QBChatMessage, so the sender's user id and the
     * dialog id are extracted by hand.
     */
    void sendDeliveredStatusForStanza(XMPPConnection connection, Message stanza)
            throws SmackException.NotConnectedException, InterruptedException {
        CharSequence jid = stanza.getFrom();
        Integer userId = null;

        // With no sender address the user id stays null and the receipt is built with a null
        // recipient id.
        if (jid != null) {
            // A numeric JID carries the user id and is parsed directly; any other JID goes through
            // JidResolver's lookup.
            if (JidResolver.INSTANCE.isNumericJid(jid)) {
                userId = JidResolver.INSTANCE.parseNumericId(jid);
            } else {
                userId = JidResolver.INSTANCE.getUserId(jid);
            }
        }


        QBChatMessageExtension extension = (QBChatMessageExtension) stanza.getExtension("extraParams", "jabber:client");
        String dialogId = null;
        // The dialog id sits in the extraParams properties under dialog_id; a missing extension or
        // property map leaves it null.
        if (extension != null && extension.getProperties() != null) {
            dialogId = (String) extension.getProperties().get("dialog_id");
        }

        Message deliveredMessage = QBChatMessage.buildDeliveredOrReadStatusMessage(true, userId, stanza.getStanzaId(), dialogId);
        try {
            connection.sendStanza(deliveredMessage);
        } catch (SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    void sendReadStatus(XMPPConnection connection, QBChatMessage chatMessage)
            throws SmackException.NotConnectedException, InterruptedException {
        sendReadStatusTo(connection, chatMessage.getSenderId(), chatMessage.getId(), chatMessage.getDialogId());
    }

    /**
     * Unlike the delivered methods, read receipts let NotConnectedException and
     * InterruptedException reach the caller.
     */
    void sendReadStatusTo(XMPPConnection connection, Integer userId, String messageId, String dialogId)
            throws SmackException.NotConnectedException, InterruptedException {
        // The first argument false selects a read receipt; the delivered methods pass true.
        Message readMessage =
                QBChatMessage.buildDeliveredOrReadStatusMessage(false, userId, messageId, dialogId);
        connection.sendStanza(readMessage);
    }
}
