/*
 * Two callbacks, one for a chat message and one for an XMPP error with its message, both with chat
 * id and sender.
 */
package app.chat;

import com.quickblox.chat.model.QBChatMessage;

import xmpp.error.XmppErrorException;

public interface ChatMessageCallback {
    void onMessage(String chatId, QBChatMessage chatMessage, Integer senderId);

    void onError(String chatId, XmppErrorException exception, QBChatMessage chatMessage, Integer senderId);
}
