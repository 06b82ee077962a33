/*
 * Receives a presence update together with its chat id.
 */
package app.chat;

import com.quickblox.chat.model.QBPresence;

public interface PresenceListener {
    void onPresence(String chatId, QBPresence presence);
}
