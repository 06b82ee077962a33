// Stand-in for QuickBlox's chat message model (com.quickblox.chat.model.QBChatMessage): a chat message over a Smack stanza.
package com.quickblox.chat.model;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * A chat message read from, or sent as, a Smack {@link Message}. Its id is the stanza id, its
 * dialog id is the "dialog_id" property of the {@link QBChatMessageExtension}, and its sender id is
 * the number that leads the sender's JID: the local part for one-to-one chats
 * ({@code 42@chat.local/phone}), the occupant nickname for group chats
 * ({@code room@muc.chat.local/42}).
 */
public class QBChatMessage {

    /** The domain of the chat service's user JIDs. */
    public static final String CHAT_DOMAIN = "chat.local";

    static final String PROPERTY_DIALOG_ID = "dialog_id";

    static {
        // Loads both extension classes so their providers are registered before stanzas arrive.
        new QBChatMessageExtension();
        new QBChatMarkersExtension(QBChatMarkersExtension.ChatMarker.markable, null);
    }

    private final Message smackMessage;

    public QBChatMessage(Message message) {
        this.smackMessage = message;
    }

    public Message getSmackMessage() {
        return smackMessage;
    }

    public String getId() {
        return smackMessage.getStanzaId();
    }

    /** The "dialog_id" property of the message, or null when it has none. */
    public String getDialogId() {
        QBChatMessageExtension extension =
                smackMessage.getExtension(QBChatMessageExtension.ELEMENT, QBChatMessageExtension.NAMESPACE);
        return extension == null ? null : extension.getProperties().get(PROPERTY_DIALOG_ID);
    }

    /** The user id the sender's JID starts with, or null when it holds none. */
    public Integer getSenderId() {
        Jid from = smackMessage.getFrom();
        if (from == null) {
            return null;
        }
        if (smackMessage.getType() == Message.Type.groupchat) {
            Resourcepart nickname = from.getResourceOrNull();
            return nickname == null ? null : leadingNumber(nickname.toString());
        }
        Localpart localpart = from.getLocalpartOrNull();
        return localpart == null ? null : leadingNumber(localpart.toString());
    }

    /** The JID of a user of the chat service. */
    private static String userJid(Integer userId) {
        return userId + "@" + CHAT_DOMAIN;
    }

    /**
     * A stanza that tells a dialog's members that this user started or stopped typing.
     */
    public static Message buildTypingStatusMessage(String dialogId, Message.Type messageType, ChatState typingState) {
        Message message = new Message();
        message.setType(messageType);
        message.addExtension(new ChatStateExtension(typingState));
        message.addExtension(dialogProperty(dialogId));
        return message;
    }

    /**
     * A stanza that tells the sender of a message that it was delivered (a "received" marker) or
     * read (a "displayed" marker). With no user id it has no recipient.
     */
    public static Message buildDeliveredOrReadStatusMessage(boolean delivered, Integer userId, String messageId,
            String dialogId) {
        Message message = new Message();
        message.setType(Message.Type.chat);
        if (userId != null) {
            message.setTo(userJid(userId));
        }
        QBChatMarkersExtension.ChatMarker marker = delivered
                ? QBChatMarkersExtension.ChatMarker.received
                : QBChatMarkersExtension.ChatMarker.displayed;
        message.addExtension(new QBChatMarkersExtension(marker, messageId));
        message.addExtension(dialogProperty(dialogId));
        return message;
    }

    private static QBChatMessageExtension dialogProperty(String dialogId) {
        QBChatMessageExtension extension = new QBChatMessageExtension();
        if (dialogId != null) {
            extension.setProperty(PROPERTY_DIALOG_ID, dialogId);
        }
        return extension;
    }

    private static Integer leadingNumber(String text) {
        int end = 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        if (end == 0 || end > 9) {
            return null;
        }
        return Integer.valueOf(text.substring(0, end));
    }

    @Override
    public String toString() {
        return "QBChatMessage{id=" + getId() + ", dialogId=" + getDialogId() + ", senderId=" + getSenderId()
                + ", body=" + smackMessage.getBody() + "}";
    }
}
