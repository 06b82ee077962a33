/*
 * Per-ChatEntity callbacks reporting that a chat message was sent or that sending it failed.
 */
package app.chat;

import com.quickblox.chat.model.QBChatMessage;

import app.network.ChatEntity;

public interface MessageDeliveryListener<T extends ChatEntity> {
    void processMessageFailed(T t, QBChatMessage chatMessage);

    void processMessageSent(T t, QBChatMessage chatMessage);
}
