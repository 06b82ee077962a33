/*
 * Sent or failed outcome for a chat message, keyed by its chat id.
 */
package app.chat;

import com.quickblox.chat.model.QBChatMessage;

public interface MessageStatusListener {
    void onMessageFailed(String chatId, QBChatMessage chatMessage);

    void onMessageSent(String chatId, QBChatMessage chatMessage);
}
