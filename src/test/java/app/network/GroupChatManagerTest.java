/*
 * Drives GroupChatManager over a proxy XMPPConnection that records the stanza listeners the
 * manager registers and the stanzas it sends. receive plays an incoming stanza through every
 * listener whose filter accepts it, then runs the main looper, so callbacks posted there land
 * before the assertions. Room callbacks are flattened into strings in the shared events list, and
 * each test compares that list with the expected order. The receipt test reads the one stanza the
 * manager sent.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quickblox.chat.model.QBChatMarkersExtension;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBChatMessageExtension;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.chat.ErrorMessageListener;
import app.chat.TypingListener;
import xmpp.error.XmppErrorException;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Room messages are routed by their bare room JID, typing goes to typing listeners, errors from
 * rooms reach the room, and delivery receipts are addressed to the resolved sender.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatManagerTest {

    /**
     * Bare room JID; tests add an occupant resource such as "/42" to it for the sender.
     */
    private static final String ROOM = "7_dialog@muc.chat.local";

    /** Stanza listeners the manager registered, with their filters, and the stanzas it sent. */
    private final Map<StanzaListener, StanzaFilter> stanzaListeners = new LinkedHashMap<>();
    /**
     * Every stanza passed to sendStanza, in order.
     */
    private final List<Stanza> sent = new ArrayList<>();
    private XMPPConnection connection;

    /**
     * Room callbacks as "message:sender:body", "typing:id", "stopped:id" or "error:text", in
     * arrival order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Only the listener and send calls are recorded. hashCode and equals follow identity
        // because a null result there would fail to unbox. Any other call returns null, which
        // serves void and object results but would throw on a primitive one.
        connection = (XMPPConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {XMPPConnection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addSyncStanzaListener":
                        case "addAsyncStanzaListener":
                            stanzaListeners.put((StanzaListener) args[0], (StanzaFilter) args[1]);
                            return null;
                        case "sendStanza":
                            sent.add((Stanza) args[0]);
                            return null;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return null;
                    }
                });
    }

    /**
     * The LinkedHashMap keeps registration order, so listeners see a stanza in the order the
     * manager added them.
     */
    private void receive(Stanza stanza) throws Exception {
        for (Map.Entry<StanzaListener, StanzaFilter> entry : stanzaListeners.entrySet()) {
            if (entry.getValue().accept(stanza)) {
                entry.getKey().processStanza(stanza);
            }
        }
        // Runs whatever the listeners posted to the main looper; without it the events list could
        // still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * body may be null, as for messages that carry only a chat state.
     */
    private static Message groupMessage(String from, String body) {
        Message message = new Message();
        message.setType(Message.Type.groupchat);
        message.setFrom(from);
        message.setBody(body);
        return message;
    }

    /**
     * Registers both listener kinds on the room so that messages, errors and typing all land in
     * events.
     */
    private void listenTo(RosterEntry room) {
        room.addMessageListener(new ErrorMessageListener<RosterEntry>() {
            @Override
            public void processError(RosterEntry entry, XmppErrorException exception, QBChatMessage chatMessage) {
                events.add("error:" + exception.getMessage());
            }

            @Override
            public void processMessage(RosterEntry entry, QBChatMessage chatMessage) {
                events.add("message:" + chatMessage.getSenderId() + ":" + chatMessage.getSmackMessage().getBody());
            }
        });
        room.addTypingListener(new TypingListener<RosterEntry>() {
            @Override
            public void processUserIsTyping(RosterEntry entry, Integer senderId) {
                events.add("typing:" + senderId);
            }

            @Override
            public void processUserStopTyping(RosterEntry entry, Integer senderId) {
                events.add("stopped:" + senderId);
            }
        });
    }

    @Test
    public void messagesOfOneRoomReachItInOrderWhateverTheOccupant() throws Exception {
        GroupChatManager manager = GroupChatManager.getInstance(connection);
        // A second getInstance call on the same connection returns the same manager.
        assertSame(manager, GroupChatManager.getInstance(connection));

        // This arrives before any listener exists. It still creates the room, but "first" never
        // reaches events.
        receive(groupMessage(ROOM + "/42", "first"));
        RosterEntry room = manager.getRoom(ROOM);
        assertNotNull(room);
        listenTo(room);

        receive(groupMessage(ROOM + "/42", "second"));
        receive(groupMessage(ROOM + "/43", "third"));
        assertSame(room, manager.getRoom(ROOM));
        // Rooms are keyed by the bare JID, so the full occupant JID finds nothing.
        assertNull(manager.getRoom(ROOM + "/42"));
        // Each sender id comes from the occupant nickname: 42, then 43.
        assertEquals(List.of("message:42:second", "message:43:third"), events);
    }

    @Test
    public void chatStatesAreTypingEventsAndErrorsFromTheRoomAreErrors() throws Exception {
        GroupChatManager manager = GroupChatManager.getInstance(connection);
        // The room is created up front here, not by a first message.
        RosterEntry room = manager.createRoom(ROOM);
        listenTo(room);

        // No body; the composing state alone becomes a typing event for occupant 42.
        Message composing = groupMessage(ROOM + "/42", null);
        composing.addExtension(new ChatStateExtension(ChatState.composing));
        receive(composing);
        Message paused = groupMessage(ROOM + "/42", null);
        paused.addExtension(new ChatStateExtension(ChatState.paused));
        receive(paused);

        Message error = new Message();
        error.setType(Message.Type.error);
        error.setFrom(ROOM);
        // The exception message the room receives is this condition text, as the last expected
        // event shows.
        error.setError(StanzaError.getBuilder(StanzaError.Condition.gone).setConditionText("xmpp:lobby@muc.chat.local"));
        receive(error);

        // An error from a one-to-one chat is not the room's.
        Message userError = new Message();
        userError.setType(Message.Type.error);
        userError.setFrom("42@chat.local/phone");
        userError.setError(StanzaError.getBuilder(StanzaError.Condition.item_not_found));
        receive(userError);

        // The one-to-one error added nothing, so the list ends with the room's error.
        assertEquals(List.of("typing:42", "stopped:42", "error:xmpp:lobby@muc.chat.local"), events);
    }

    @Test
    public void aDeliveryReceiptGoesToTheResolvedSenderWithTheDialogId() throws Exception {
        GroupChatManager manager = GroupChatManager.getInstance(connection);
        Message incoming = new Message();
        incoming.setType(Message.Type.chat);
        // A sender of the form "42-7" is resolved to user 42, the part before the dash.
        incoming.setFrom("42-7@chat.local/phone");
        incoming.setStanzaId("m-1");
        QBChatMessageExtension properties = new QBChatMessageExtension();
        properties.setProperty("dialog_id", "d-9");
        incoming.addExtension(properties);

        manager.sendDeliveredStatusForStanza(incoming);

        // Exactly one stanza, the receipt, was sent.
        assertEquals(1, sent.size());
        Message receipt = (Message) sent.get(0);
        assertEquals("42@chat.local", receipt.getTo().toString());
        QBChatMarkersExtension marker = (QBChatMarkersExtension) receipt.getExtension(QBChatMarkersExtension.NAMESPACE);
        assertEquals(QBChatMarkersExtension.ChatMarker.received, marker.getMarker());
        // The marker refers back to the incoming stanza id.
        assertEquals("m-1", marker.getId());
        // The dialog_id property of the incoming message is copied onto the receipt.
        assertEquals("d-9", new QBChatMessage(receipt).getDialogId());
    }
}
