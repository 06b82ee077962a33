/*
 * Typing start and stop notices for a ChatEntity and an Integer.
 */
package app.chat;

import app.network.ChatEntity;

public interface TypingListener<T extends ChatEntity> {
    void processUserIsTyping(T t, Integer num);

    void processUserStopTyping(T t, Integer num);
}
