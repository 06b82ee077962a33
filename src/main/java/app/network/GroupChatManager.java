/*
 * Tracks multi-user chat rooms on one XMPP connection, keyed by bare room JID, and routes incoming
 * group messages to the RosterEntry for their room. Groupchat stanzas arrive through a synchronous
 * listener and room error stanzas through an asynchronous one, so dispatchStanza can run on more
 * than one thread; the room map is synchronized for that reason. A room seen for the first time is
 * created on the spot and announced to RosterChangeListener callbacks on ChatCore.mainHandler.
 * Outgoing messages and receipts go through the BaseRoomManager hooks and a ChatStatusSender.
 */
package app.network;

import android.text.TextUtils;

import com.quickblox.chat.model.QBChatMessage;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import app.chat.RosterChangeListener;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.muc.MultiUserChat;

@Deprecated
public class GroupChatManager extends BaseRoomManager {

    /**
     * Weakly keyed by connection; filled by the constructor and read by getInstance.
     */
    private static final Map<XMPPConnection, GroupChatManager> instances = new WeakHashMap<>();

    protected ChatStatusSender statusSender;
    /**
     * Keys are bare room JIDs as produced in dispatchStanza or passed to createRoom; a later put
     * under the same key replaces the stored entry.
     */
    private Map<String, RosterEntry> rooms = Collections.synchronizedMap(new HashMap<String, RosterEntry>());
    /**
     * Copy-on-write, so the main-thread notification loop works on a snapshot while listeners
     * change.
     */
    private Set<RosterChangeListener> listeners = new CopyOnWriteArraySet<>();

    private GroupChatManager(XMPPConnection connection) {
        super(connection);

        StanzaFilter filter = MessageTypeFilter.GROUPCHAT;
        // Synchronous, so groupchat messages are handled one at a time in arrival order.
        connection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(final Stanza stanza) {
                dispatchStanza(stanza);
            }
        }, filter);

        StanzaFilter errorMessageFilter = MessageTypeFilter.ERROR;
        // Error stanzas arrive asynchronously, and only those sent from a room address are
        // handled, which keeps errors from other senders out of the room map.
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(final Stanza stanza) {
                if (JidResolver.INSTANCE.isRoomJid(stanza.getFrom())) {
                    dispatchStanza(stanza);
                }
            }
        }, errorMessageFilter);

        instances.put(connection, this);

        statusSender = new ChatStatusSender();
    }

    /**
     * Synchronized so two callers cannot build two managers for one connection; the constructor
     * puts the new manager in the map.
     */
    static synchronized GroupChatManager getInstance(XMPPConnection connection){
        GroupChatManager manager = instances.get(connection);
        if (manager == null) {
            manager = new GroupChatManager(connection);
        }
        return manager;
    }

    private void dispatchStanza(Stanza stanza) {
        Message message  = (Message) stanza;

        String jidRoom;
        // Strips the resource: for a sender written as room, slash, nickname, only the part before
        // the first slash is kept, so every occupant of a room maps to the same key.
        if (message.getFrom().toString().contains("/")) {
            jidRoom = message.getFrom().toString().split("/")[0];
        } else {
            jidRoom = message.getFrom().toString();
        }

        RosterEntry room = getRoom(jidRoom);
        // An unknown room is created and registered before its message is processed, so later
        // stanzas from it find the entry.
        if (room == null) {
            room = createRoom(jidRoom);
            registerRoom(room, jidRoom);

            // A private message in a new room is handed over without notifying roster listeners.
            if (RosterEntry.isPrivateMessage(message)) {
                room.processPrivateMessage(message);
                return;
            }
            final RosterEntry finalRoom = room;
            // The notification is queued on the main handler while the group message below is
            // processed at once on this thread, so listeners may run after that processing.
            ChatCore.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for(RosterChangeListener rosterChangeListener : getListeners()) {
                        rosterChangeListener.onRosterChanged(finalRoom);
                    }
                }
            });
        } else {
            if (RosterEntry.isPrivateMessage(message)) {
                room.processPrivateMessage(message);
                return;
            }
        }

        // Reached for every non-private message, whether the room was new or already known.
        room.processGroupMessage(message);
    }

    public void clearJoinedFlags() {
        Map<String, RosterEntry> snapshot;
        // Copying under the map's lock avoids iterating the synchronized map unlocked, and the
        // reflective writes then run without holding that lock.
        synchronized (rooms) {
            snapshot = new HashMap<>(rooms);
        }
        for(Map.Entry<String, RosterEntry> room : snapshot.entrySet()) {
            String jidRoom = room.getKey();

            RosterEntry rosterEntry = room.getValue();
            MultiUserChat multiUserChat = rosterEntry.getMucChat();
            // Only rooms whose chat exists and currently reports joined are touched.
            if (multiUserChat != null && multiUserChat.isJoined()) {
                // Reset the chat's joined flag through reflection
                try {
                    Class<?> clazz = multiUserChat.getClass();
                    // The field is picked by its name; a library without it logs an exception.
                    Field fieldJoined = clazz.getDeclaredField("joined");
                    fieldJoined.setAccessible(true);
                    fieldJoined.setBoolean(multiUserChat, false);
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }
        }
    }

    /**
     * Hook for BaseRoomManager: this manager handles groupchat-type messages.
     */
    @Override
    protected StanzaFilter getMessageFilter() {
        return MessageTypeFilter.GROUPCHAT;
    }

    @Override
    protected ChatRoom getRoomForMessage(Message smackMessage) {
        // Outgoing messages find their room by the exact recipient string.
        return getRoomByRecipient(smackMessage);
    }

    @Override
    protected void sendMessage2(QBChatMessage chatMessage, ChatRoom chatRoom) throws SmackException.NotConnectedException, InterruptedException {
        sendMessageToRoom(chatMessage, (RosterEntry)chatRoom);
    }

    protected void sendReadReceipt(QBChatMessage chatMessage) throws SmackException.NotConnectedException, InterruptedException {
        statusSender.sendReadStatus(getConnection(), chatMessage);
    }

    /**
     * Sets recipient and groupchat type on the message from getSmackMessage, then sends it through
     * the room's MultiUserChat; onMessageSent runs only when sendMessage returns without throwing.
     */
    protected void sendMessageToRoom(QBChatMessage chatMessage, RosterEntry room) throws SmackException.NotConnectedException, InterruptedException {
        Message smackMessage = chatMessage.getSmackMessage();
        smackMessage.setTo(room.getJid());
        smackMessage.setType(Message.Type.groupchat);

        room.getMucChat().sendMessage(smackMessage);

        onMessageSent(smackMessage, chatMessage);
    }

    void sendTypingStatus(String dialogId, Message.Type messageType, ChatState typingState) throws SmackException.NotConnectedException, InterruptedException {
        statusSender.sendTypingStatus(getConnection(), dialogId, messageType, typingState);
    }

    void registerRoom(RosterEntry room, String jidRoom) {
        rooms.put(jidRoom, room);
    }

    void sendDeliveredReceipt(QBChatMessage chatMessage) throws SmackException.NotConnectedException, InterruptedException {
        statusSender.sendDeliveredStatus(getConnection(), chatMessage);
    }

    protected RosterEntry getRoomByRecipient(Message message) {
        // A null recipient becomes the text null through String.valueOf and is looked up like any
        // other key.
        return rooms.get(String.valueOf(message.getTo()));
    }

    /**
     * Create room.
     *
     * @param jidRoom the JID of the room
     * @return the created chat room
     */
    public RosterEntry createRoom(String jidRoom) throws IllegalArgumentException {
        // TextUtils.isEmpty is true for both null and a zero-length string, so both are rejected.
        if (TextUtils.isEmpty(jidRoom)) {
            throw new IllegalArgumentException(
                    "Room name and jid can't be null or empty");
        }

        RosterEntry room = new RosterEntry(this, jidRoom);
        // Registering here replaces any room already stored under the same JID.
        registerRoom(room, jidRoom);
        return room;
    }

    void sendDeliveredStatusForStanza(Message stanza) throws SmackException.NotConnectedException, InterruptedException {
        statusSender.sendDeliveredStatusForStanza(getConnection(), stanza);
    }


    public RosterEntry getRoom(String roomJid) {
        // Exact string match: a JID that still has a resource part will not find a room stored
        // under its bare JID.
        return rooms.get(roomJid);
    }


    public Collection<RosterChangeListener> getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }
}
