package app.network;

import com.quickblox.chat.model.QBChatMessage;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.chat.ErrorMessageListener;
import app.chat.TypingListener;

import xmpp.error.XmppErrorException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * One group chat room of a {@link GroupChatManager}. The manager hands it the stanzas that come
 * from the room; it turns them into callbacks on the main thread: messages and errors to its
 * message listeners, chat states to its typing listeners.
 */
public class RosterEntry extends ChatRoom {

    private final GroupChatManager manager;
    /**
     * Made lazily by getMucChat and guarded by its lock.
     */
    private MultiUserChat mucChat;

    /**
     * Copy-on-write, so listeners may be added while a posted callback iterates.
     */
    private final Set<ErrorMessageListener<RosterEntry>> messageListeners = new CopyOnWriteArraySet<>();
    private final Set<TypingListener<RosterEntry>> typingListeners = new CopyOnWriteArraySet<>();

    RosterEntry(GroupChatManager manager, String jid) {
        super(jid);
        this.manager = manager;
    }

    /**
     * Enters the room under this nickname (the user's id), without the room's earlier messages.
     */
    public void join(String nickname) throws XmppStringprepException, XMPPException.XMPPErrorException,
            SmackException, InterruptedException {
        MultiUserChat chat = getMucChat();
        // requestNoHistory asks the room not to replay earlier messages on entry.
        // Resourcepart.from throws for a nickname that is not a valid resource.
        chat.join(chat.getEnterConfigurationBuilder(Resourcepart.from(nickname)).requestNoHistory().build());
    }

    /** Leaves the room, if it was entered. */
    public void leave() throws SmackException.NotConnectedException, InterruptedException {
        MultiUserChat chat = getMucChat();
        // getMucChat gives null without a connection, so leaving then does nothing.
        if (chat != null && chat.isJoined()) {
            chat.leave();
        }
    }

    /** Sends a message to the room; it comes back to the room's message listeners as the room's. */
    public void sendMessage(QBChatMessage chatMessage) throws SmackException.NotConnectedException, InterruptedException {
        manager.sendMessage2(chatMessage, this);
    }

    /** Tells the room's occupants that this user is typing (composing) or stopped typing. */
    public void sendTypingStatus(ChatState typingState) throws SmackException.NotConnectedException,
            InterruptedException {
        // Sent as groupchat, so the whole room gets the chat state.
        manager.sendTypingStatus(getJid(), Message.Type.groupchat, typingState);
    }

    /** Tells the sender of a message of the room that it was delivered and read. */
    public void sendDeliveredAndReadStatus(QBChatMessage chatMessage) throws SmackException.NotConnectedException,
            InterruptedException {
        // The delivered receipt is sent before the read receipt.
        manager.sendDeliveredReceipt(chatMessage);
        manager.sendReadReceipt(chatMessage);
    }

    /** A message an occupant sent to this user alone, rather than to the whole room. */
    static boolean isPrivateMessage(Message message) {
        // Type chat goes to one occupant only, and groupchat goes to everyone in the room.
        return message.getType() == Message.Type.chat;
    }

    public void addMessageListener(ErrorMessageListener<RosterEntry> listener) {
        messageListeners.add(listener);
    }

    public void addTypingListener(TypingListener<RosterEntry> listener) {
        typingListeners.add(listener);
    }

    /** Delivers a private message like a room message; chat states in it are not reported. */
    void processPrivateMessage(Message message) {
        // Skips the chat-state path, so a chat state in a private message reaches no typing
        // listener.
        deliverMessage(message);
    }

    /**
     * Reports a chat state as typing (composing) or stopped typing (any other state); a stanza with a
     * body or without a chat state is delivered as a message or an error.
     */
    void processGroupMessage(Message message) {
        final ChatStateExtension chatState = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
        // Error stanzas skip the typing path so they reach processError.
        if (chatState != null && message.getType() != Message.Type.error) {
            // The sender id is read now, on the receiving thread. The post only carries the
            // result.
            final Integer senderId = new QBChatMessage(message).getSenderId();
            ChatCore.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (TypingListener<RosterEntry> listener : typingListeners) {
                        // Only composing counts as typing. Paused, active, inactive and gone all
                        // report stopped typing.
                        if (chatState.getChatState() == ChatState.composing) {
                            listener.processUserIsTyping(RosterEntry.this, senderId);
                        } else {
                            listener.processUserStopTyping(RosterEntry.this, senderId);
                        }
                    }
                }
            });
            // A chat state without a body is only a notice. One with a body is also delivered as a
            // message.
            if (message.getBody() == null) {
                return;
            }
        }
        deliverMessage(message);
    }

    private void deliverMessage(final Message message) {
        // Converted once, so every listener gets the same QBChatMessage object.
        final QBChatMessage chatMessage = new QBChatMessage(message);
        ChatCore.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ErrorMessageListener<RosterEntry> listener : messageListeners) {
                    // Error stanzas go to processError with the stanza's error. All other types go
                    // to processMessage.
                    if (message.getType() == Message.Type.error) {
                        listener.processError(RosterEntry.this, new XmppErrorException(message.getError()), chatMessage);
                    } else {
                        listener.processMessage(RosterEntry.this, chatMessage);
                    }
                }
            }
        });
    }

    /**
     * The Smack multi-user chat of this room, made on first use; null when the manager's
     * connection is gone or the room JID is not a valid room address.
     */
    public synchronized MultiUserChat getMucChat() {
        XMPPConnection connection = manager.getConnection();
        // Nothing is cached while the connection is gone, so a later call tries again.
        if (mucChat == null && connection != null) {
            try {
                mucChat = MultiUserChatManager.getInstanceFor(connection)
                        .getMultiUserChat(JidCreate.entityBareFrom(getJid()));
            } catch (XmppStringprepException e) {
                // An invalid room JID is not cached either and is parsed again on each call.
                return null;
            }
        }
        return mucChat;
    }
}
