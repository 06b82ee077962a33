package app.network;

import com.quickblox.chat.model.QBChatMessage;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.chat.MessageDeliveryListener;

/**
 * A chat room addressed by its JID. Its delivery listeners hear, on the main thread, that a message
 * to the room was sent.
 */
public abstract class ChatRoom implements ChatEntity {

    private final String jid;
    /**
     * Copy-on-write: listeners may be added while a posted notification iterates, and a listener
     * added twice is kept once.
     */
    private final Set<MessageDeliveryListener<ChatRoom>> deliveryListeners = new CopyOnWriteArraySet<>();

    protected ChatRoom(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    public void addMessageDeliveryListener(MessageDeliveryListener<ChatRoom> listener) {
        deliveryListeners.add(listener);
    }

    /**
     * Listeners run later on the main thread. The set is read when the post runs, so a listener
     * added in between also hears this message.
     */
    void notifyMessageSent(final QBChatMessage chatMessage) {
        ChatCore.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageDeliveryListener<ChatRoom> listener : deliveryListeners) {
                    listener.processMessageSent(ChatRoom.this, chatMessage);
                }
            }
        });
    }
}
