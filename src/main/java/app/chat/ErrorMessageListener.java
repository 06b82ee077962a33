/*
 * Generic over a ChatEntity type: receives a message for that entity, or an XMPP error together
 * with the related message.
 */
package app.chat;

import com.quickblox.chat.model.QBChatMessage;

import app.network.ChatEntity;

import xmpp.error.XmppErrorException;

public interface ErrorMessageListener<T extends ChatEntity> {
    void processError(T t, XmppErrorException xmppErrorException, QBChatMessage chatMessage);

    void processMessage(T t, QBChatMessage chatMessage);
}
