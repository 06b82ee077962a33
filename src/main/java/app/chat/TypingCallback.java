/*
 * Typing start and stop notices, keyed by chat id and sender.
 */
package app.chat;

public interface TypingCallback {
    void onStopTyping(String chatId, Integer senderId);

    void onTyping(String chatId, Integer senderId);
}
