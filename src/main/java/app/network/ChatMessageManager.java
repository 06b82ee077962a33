/*
 * Turns incoming one-to-one, group and error message stanzas on one XMPP connection into
 * QBChatMessage callbacks for registered ChatMessageCallback listeners. The constructor hooks a
 * synchronous stanza listener whose filter feeds dispatchStanza. It also records the manager in a
 * per-connection map, so repeated getInstance calls for one connection return the same manager.
 * dispatchStanza does its filtering and unwrapping on the connection's thread, then queues the
 * listener loop on ChatCore.mainHandler, so callbacks run there rather than on the thread that
 * received the stanza.
 */
package app.network;

import com.quickblox.chat.model.QBChatMarkersExtension;
import com.quickblox.chat.model.QBChatMessage;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import app.chat.ChatMessageCallback;

import app.task.ChatMessageUtils;

import xmpp.error.XmppErrorException;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

public class ChatMessageManager extends BaseChatManager {

    /**
     * Keyed weakly by connection, so this map alone does not keep a connection reachable; the
     * constructor adds the entry and getInstance reads it.
     */
    private static final Map<XMPPConnection, ChatMessageManager> instances =
                            new WeakHashMap<XMPPConnection, ChatMessageManager>();

    /**
     * Copy-on-write, so the queued loops iterate a snapshot while listeners are added from any
     * thread; adding the same callback twice keeps one entry.
     */
    private Set<ChatMessageCallback> listeners = new CopyOnWriteArraySet<>();

    public ChatMessageManager(XMPPConnection connection) {
        super(connection);

        // Chat and groupchat messages pass by type alone, while error messages pass only through
        // ErrorMessageFilter, which also drops system messages and carbon copies.
        OrFilter filter = new OrFilter(MessageTypeFilter.CHAT,
                MessageTypeFilter.GROUPCHAT, new ErrorMessageFilter());

        // As a synchronous listener it hands stanzas to dispatchStanza one at a time, in arrival
        // order.
        connection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(final Stanza stanza) {
                dispatchStanza(stanza);
            }
        }, filter);

        instances.put(connection, this);
    }

    /**
     * Synchronized so two threads asking for the same connection cannot both miss the map and
     * build two managers; a new manager enters the map from its own constructor.
     */
    static synchronized ChatMessageManager getInstance(XMPPConnection connection) {
        ChatMessageManager manager = instances.get(connection);
        if (manager == null) {
            manager = new ChatMessageManager(connection);
        }
        return manager;
    }

    private void dispatchStanza(Stanza stanza) {
        // The cast holds because the filter admits only Message stanzas.
        Message message = (Message) stanza;

        if (message.getType() == Message.Type.error) {
            final QBChatMessage chatMessage = new QBChatMessage(message);
            final Message originalMessage = message;

            // Listeners are read when the runnable runs, not now, so one added in between also
            // receives this error.
            ChatCore.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ChatMessageCallback callback : getListeners()) {
                        callback.onError(
                                chatMessage.getDialogId(), new XmppErrorException(originalMessage.getError()),
                                    chatMessage, chatMessage.getSenderId());
                    }
                }
            });
        } else {
            CarbonExtension carbonExtension = (CarbonExtension) message.getExtension(CarbonExtension.NAMESPACE);
            // Only a carbon of a message sent from another of this user's clients is unwrapped,
            // and the forwarded inner message then replaces the outer one for every later check.
            if (carbonExtension != null && carbonExtension.getDirection() == CarbonExtension.Direction.sent) {
                message = (Message) carbonExtension.getForwarded().getForwardedPacket();
            }

            ChatStateExtension chatStateExtension = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
            // Typing and other chat-state stanzas end here and never reach onMessage.
            if (chatStateExtension != null) {
                return;
            }

            QBChatMarkersExtension markers = (QBChatMarkersExtension)message.getExtension("urn:xmpp:chat-markers:0");
            if (markers != null) {
                QBChatMarkersExtension.ChatMarker chatMarker = markers.getMarker();
                // Displayed and received markers are dropped; a message carrying any other marker
                // still goes on as an ordinary message.
                if(chatMarker == QBChatMarkersExtension.ChatMarker.displayed || chatMarker == QBChatMarkersExtension.ChatMarker.received) {
                    return;
                }
            }

            final QBChatMessage chatMessage = new QBChatMessage(message);
            // The dialog id is read once here, so every listener receives the same value.
            final String dialogId = chatMessage.getDialogId();

            ChatCore.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ChatMessageCallback callback : getListeners()) {
                        callback.onMessage(dialogId, chatMessage, chatMessage.getSenderId());
                    }
                }
            });
        }
    }

    public void addMessageListener(ChatMessageCallback listener) {
        listeners.add(listener);
    }

    public Collection<ChatMessageCallback> getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }

    private static class ErrorMessageFilter implements StanzaFilter {

        @Override
        public boolean accept(Stanza packet) {
            if (!(packet instanceof Message)) {
                return false;
            }
            Message message = (Message) packet;

            return message.getType().equals(Message.Type.error)
                    && !ChatMessageUtils.isSystemMessage(message)
                    && !ChatMessageUtils.isCarbonCopy(message);
        }
    }
}
