/*
 * Drives the message and chat screens on a simulated device. Each test starts from the Messages
 * screen reached after login, with the work manager started before the device. The tests cover the
 * inbox, thread and reply; time-zone formatting; the message room with its attachments and paging;
 * the assistant chat and its hand-over; the health assistant; and the doctor chat, both over its
 * chat server and over the API. Helpers at the end count bubbles, find a bubble's text view by
 * pattern, check that a text is drawn at full alpha, and wait for the push subscription's work.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseScreen;
import app.network.ChatService;
import app.screens2.ChatScreen;
import app.screens2.MessageRoomScreen;
import app.ui.ScreenParser;

import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ChatPollingService;
import com.gardafen.members.sdk.views.ChatBubbleView;
import com.gardafen.members.sdk.views.MessageInputView;
import com.gardafen.members.sdk.views.TDImageButton;
import com.gardafen.members.sdk.views.chat.AttachmentImageChatView;
import com.quickblox.messages.services.SubscribeService;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Device;

/**
 * The chat and message jobs from the start, through home's Messages card against the API server
 * stand-in: the message center's inbox, thread and reply, the message room, the assistant chat
 * and the health assistant; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        // The work manager is started first, because the push subscription that awaitWork waits
        // for runs as scheduled work.
        Device.startWorkManager();
        device = new Device().start();
        device.logIn("jdoe", "Sunny-Day-42");
        // Each test starts from the Messages screen that this tap opens, though some then show a
        // screen of their own.
        device.tap("Open Messages");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void inboxOpensAThreadAndAReplyShowsInIt() {
        device.tap("Message Center");
        assertEquals("MessageCenter", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Your lab results"));
        device.tap("Your lab results");
        assertEquals("MessageCenterDetail", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Your lab results are in and look normal."));
        device.tap("Reply");
        // Sending an empty reply keeps the reply modal open.
        device.tap("Send Reply");
        assertTrue("an empty reply is not sent", device.activity().navigationController.hasModal());
        // With text typed, sending closes the modal and puts the thread back on top.
        device.type(1, "Thanks, doctor");
        device.tap("Send Reply");
        assertEquals("MessageCenterDetail", device.topScreen());
        device.back();
        device.tap("Your lab results");
        // Reopening the thread shows the reply, with the member's full name as its sender.
        assertTrue(device.texts().toString(), device.texts().contains("Thanks, doctor"));
        assertTrue(device.texts().toString(), device.texts().contains("Jane Doe"));
    }

    @Test
    public void aThreadShowsItsMessagesTimeInThePhonesZone() {
        DateTimeZone phoneZone = DateTimeZone.getDefault();
        // The default zone is saved and put back in finally, since Joda's default zone is static
        // and would otherwise carry over into later tests.
        DateTimeZone.setDefault(DateTimeZone.forID("America/Chicago"));
        try {
            device.tap("Message Center");
            device.tap("Your lab results");
            // Sent at 09:30 UTC.
            assertTrue(device.texts().toString(), device.texts().contains("3:30 AM CST on Dec 1, 2026"));
        } finally {
            DateTimeZone.setDefault(phoneZone);
        }
    }

    @Test
    public void messageRoomShowsTheSenderSendsAndTheAnswerArrivesOverItsWebsocket() {
        device.tap("Message Your Care Team");
        assertEquals("MessageRoom", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Hello Jane, how can we help you today?"));
        assertTrue(device.texts().toString(), device.texts().contains("CT"));
        // shows also needs full alpha all the way down, so this passes only once the bubble's
        // fade-in has finished.
        assertTrue("the bubble is animated in with its text",
                shows(device.activity().navigationController.getTopScreen().container, "Hello Jane, how can we help you today?"));
        device.type(1, "Can I get a refill?");
        device.tap("Send");
        List<String> texts = device.texts();
        int today = texts.indexOf("TODAY");
        // The day header must sit at a positive index and come before the sent text.
        assertTrue(texts.toString(), today > 0 && texts.indexOf("Can I get a refill?") > today);
        ViewGroup mine = null;
        for (View bubble : ((MessageRoomScreen) device.activity().navigationController.getTopScreen()).getMessageBubbles()) {
            // The last bubble holding the sent text is taken as the member's. label matches a
            // regex, so the question mark is escaped.
            mine = label((ViewGroup) bubble, "Can I get a refill\\?") != null ? (ViewGroup) bubble : mine;
        }
        // Matches a time such as 9:05 AM; the hour may have one or two digits.
        TextView time = label(mine, "\\d+:\\d\\d [AP]M");
        // The time must sit below the text by at least the icon margin, end inside the bubble, and
        // not be drawn in white.
        assertTrue("the time shows under the member's bubble", time.getTop() >= label(mine, "Can I get a refill\\?").getBottom()
                + ChatBubbleView.getIconMargin() && time.getBottom() <= mine.getHeight() && time.getCurrentTextColor() != Color.WHITE);
        String answer = "Thank you, your care team has your message \"Can I get a refill?\" and will answer soon.";
        // The answer arrives later over the room's websocket, so the test waits for it.
        device.await(() -> device.texts().contains(answer));
        assertTrue(device.texts().toString(), device.texts().contains(answer));
        device.back();
        device.tap("Message Your Care Team");
        // On the next visit the room still shows the sent message.
        assertTrue(device.texts().toString(), device.texts().contains("Can I get a refill?"));
    }

    /**
     * A photo picked with the room's attachment button goes through the photo modal to the room,
     * which shows it as an attachment bubble, there on the next visit too.
     */
    @Test
    public void messageRoomSendsAPickedPhotoAsAnAttachment() throws Exception {
        MainActivity activity = device.activity();
        // Camera and storage permissions are granted up front, so the attachment flow runs without
        // permission prompts.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.tap("Message Your Care Team");
        assertTrue(device.tap("Attach a file"));
        device.pickGalleryPhoto();
        // Field 2 of the photo modal takes the description, which then shows in the room.
        device.type(2, "My rash");
        device.tap("Add File to My Visits");
        assertEquals("MessageRoom", device.topScreen());
        MessageRoomScreen room = (MessageRoomScreen) activity.navigationController.getTopScreen();
        List<View> bubbles = room.getMessageBubbles();
        // The new attachment is the last bubble in the room.
        assertTrue(bubbles.get(bubbles.size() - 1) instanceof AttachmentImageChatView);
        assertTrue(device.texts().toString(), device.texts().contains("My rash"));
        device.back();
        device.tap("Message Your Care Team");
        List<String> texts = device.texts();
        // On the next visit the photo's description comes after the room's greeting, so its order
        // is kept.
        assertTrue(texts.toString(), texts.indexOf("My rash") > texts.indexOf("Hello Jane, how can we help you today?"));
    }

    @Test
    public void aRoomThatAllowsNoAttachmentShowsNoAttachmentButton() throws Exception {
        // With allow_photo_library and allow_camera both 0, the room has no attachment button, so
        // the tap finds nothing and returns false.
        device.showScreen("{\"name\": \"MessageRoom\", \"progress\": 2, \"osController\": {\"iOS\": \"MessageRoomViewController\"},"
                + " \"data\": {\"message_room_id\": 7, \"configuration\": {\"allow_photo_library\": 0, \"allow_camera\": 0}}}");
        assertFalse(device.tap("Attach a file"));
    }

    @Test
    public void messageRoomLoadsItsOlderMessagesAboveAsTheMemberScrollsUpToTheFirst() {
        device.tap("Message Your Care Team");
        String first = "I have a question about my blood pressure readings.";
        String middle = "I have a question about the flu shot.";
        String newest = "Hello Jane, how can we help you today?";
        assertFalse(device.texts().toString(), device.texts().contains(first));
        BaseScreen room = device.activity().navigationController.getTopScreen();
        // Each scroll to the top loads an older page. Up to five tries are made, stopping once the
        // first message shows.
        for (int i = 0; i < 5 && !device.texts().contains(first); i++) {
            room.scrollView.scrollTo(0, 0);
            device.settle();
        }
        List<String> texts = device.texts();
        assertTrue(texts.toString(), texts.indexOf(first) >= 0 && texts.indexOf(first) < texts.indexOf(middle)
                && texts.indexOf(middle) < texts.indexOf(newest));
        // A further scroll to the top, once the first message is there, adds nothing: the server's
        // record for the room still holds 27 messages and the texts stay the same.
        room.scrollView.scrollTo(0, 0);
        device.settle();
        assertEquals(27, device.server().record("jdoe", "room_messages_7").getAsJsonArray().size());
        assertEquals(texts, device.texts());
    }

    @Test
    public void assistantAnswerFillsTheWaitingBubbleAndTheChatIsKept() {
        device.tap("Ask the Assistant");
        assertEquals("AssistantChat", device.topScreen());
        BaseScreen chat = device.activity().navigationController.getTopScreen();
        // The bubble count is taken before sending, so the check after it can expect exactly two
        // more: the question and the answer.
        int bubbles = bubbles(chat.container);
        device.type(1, "headache");
        device.tap("Send");
        String answer = "You asked about \"headache\". A nurse can tell you more: tap Message Your Care Team on the"
                + " Messages screen.";
        assertTrue(device.texts().toString(), device.texts().contains(answer));
        assertEquals(bubbles + 2, bubbles(chat.container));
        // The input view must stay the container's last child.
        assertTrue("the prompt stays under the conversation",
                chat.container.getChildAt(chat.container.getChildCount() - 1) instanceof MessageInputView);
        device.back();
        device.tap("Ask the Assistant");
        assertTrue(device.texts().toString(), device.texts().contains(answer));
        // shows confirms that the kept answer is drawn at full alpha after reopening.
        assertTrue("the kept answer is animated in with its text", shows(device.activity().navigationController.getTopScreen().container, answer));
        ViewGroup bar = device.activity().navigationController.getNavBar();
        // Counts image buttons on the nav bar; after reopening there must be exactly one, the
        // text-to-speech button.
        int ttsButtons = 0;
        for (int i = 0; i < bar.getChildCount(); i++) {
            ttsButtons += bar.getChildAt(i) instanceof TDImageButton ? 1 : 0;
        }
        assertEquals("one TTS button on the bar, none left by the chat before", 1, ttsButtons);
        // The bar's container must be no taller than the bar itself.
        assertEquals("the chat shows under the bar", device.activity().navigationController.getNavBarContainer().getHeight(), bar.getHeight());
    }

    @Test
    public void anAnswerForAnotherBubbleIsAddedAndTheWaitingBubbleGoes() throws Exception {
        device.tap("Ask the Assistant");
        ChatScreen chat = (ChatScreen) device.activity().navigationController.getTopScreen();
        // A waiting bubble is made by hand, then an answer arrives whose response_field_id names a
        // different bubble.
        ChatBubbleView waiting = chat.createPendingField();
        int bubbles = bubbles(chat.container);
        chat.onResponse(new ApiResponse(device.activity(), new JSONObject("{\"fields\": [{\"name\": \"late\","
                + " \"type\": \"chatBubble\", \"title\": \"An earlier answer\", \"data\": {\"response_field_id\": \"other\"}}]}")));
        device.settle();
        // The late answer is added as a new bubble and the waiting one is removed, so the count is
        // unchanged.
        assertEquals(bubbles, bubbles(chat.container));
        assertEquals(-1, chat.container.indexOfChild(waiting));
        assertTrue(device.texts().toString(), device.texts().contains("An earlier answer"));
    }

    @Test
    public void assistantHandsOverToALiveChatWhoseMessagesArePolled() {
        device.tap("Ask the Assistant");
        device.type(1, "I want a nurse");
        device.tap("Send");
        // The assistant's reply confirms the hand-over, and the next started service must be the
        // chat's polling service.
        assertTrue(device.texts().toString(), device.texts().contains("Connecting you to a nurse."));
        // The chat's polling service runs as the phone runs the services that the app starts
        assertEquals(ChatPollingService.class.getName(), shadowOf(device.activity()).getNextStartedService().getComponent().getClassName());
        String nurse = "This is Nurse Kim. You wrote \"I want a nurse\". How can I help?";
        // The nurse's message comes through polling, so the test waits for it.
        device.await(() -> device.texts().contains(nurse));
        assertTrue(device.texts().toString(), device.texts().contains(nurse));
    }

    @Test
    public void healthAssistantHandsOverToANurseAndClosingEndsTheSession() {
        device.tap("Health Assistant");
        // The health assistant opens as the modal screen, not as a pushed screen.
        assertEquals("HealthAssistant", device.activity().navigationController.modalScreen.screenData.name);
        assertFalse(device.texts().toString(), device.texts().toString().contains("Write to the nurse"));
        assertTrue(device.texts().toString(), device.texts().contains("Hi Jane, I am your health assistant. A nurse can also chat with you."));
        // Before the hand-over there is no nurse prompt and exactly one button for talking to a
        // nurse.
        assertEquals(1, Collections.frequency(device.texts(), "Talk to a nurse"));
        device.tap("Talk to a nurse");
        assertTrue(device.texts().toString(), device.texts().contains("A nurse will join you shortly."));
        device.type(1, "I have a rash");
        device.tap("Send");
        assertTrue(device.texts().toString(), device.texts().contains("This is Nurse Kim. You wrote \"I have a rash\". Tell me more about how you feel."));
        device.back();
        // Back asks for confirmation first. End Chat closes the modal, and reopening shows the
        // ended notice with no nurse prompt.
        assertTrue(device.texts().toString(), device.texts().contains("End the chat with the nurse?"));
        device.tap("End Chat");
        assertNull(device.activity().navigationController.modalScreen);
        device.tap("Health Assistant");
        assertTrue(device.texts().toString(), device.texts().contains("The chat with the nurse has ended."));
        assertFalse(device.texts().toString(), device.texts().toString().contains("Write to the nurse"));
    }

    @Test
    public void doctorChatGoesOverTheChatServerWhereTheDoctorAnswersAndSubscribesToPushesMeanwhile() {
        device.tap("Chat with Your Doctor");
        // The modal shows up only after some delay, so the test waits for it.
        device.await(() -> device.activity().navigationController.modalScreen != null);
        BaseScreen chat = device.activity().navigationController.modalScreen;
        assertEquals("DoctorChat", chat.screenData.name);
        assertTrue(device.texts().toString(), device.texts().contains("ML"));
        device.type(1, "Better, thanks");
        device.tap("Send");
        String answer = "Thank you, I have your message \"Better, thanks\" and will answer soon.";
        device.await(() -> device.texts().contains(answer));
        // The same screen is still the modal after the answer arrives.
        assertSame(chat, device.activity().navigationController.modalScreen);
        List<String> texts = device.texts();
        assertTrue(texts.toString(), texts.indexOf("Better, thanks") >= 0 && texts.indexOf(answer) > texts.indexOf("Better, thanks"));
        // While the chat is open the chat service is logged in and the device becomes subscribed
        // to pushes. Closing the chat logs out and unsubscribes.
        assertTrue(ChatService.getInstance().isLoggedIn());
        awaitWork(true);
        device.back();
        device.settle();
        assertFalse(ChatService.getInstance().isLoggedIn());
        awaitWork(false);
        // Reopening reloads the conversation with the message and the answer in order.
        device.tap("Chat with Your Doctor");
        device.await(() -> device.activity().navigationController.modalScreen != null);
        texts = device.texts();
        assertTrue(texts.toString(), texts.indexOf("Better, thanks") >= 0 && texts.indexOf(answer) > texts.indexOf("Better, thanks"));
        device.back();
        device.settle();
        assertFalse(ChatService.getInstance().isLoggedIn());
    }

    @Test
    public void theDoctorHearsTheMemberTypeAndReadItsAnswerAndItsOwnTypingAndReadMarkerAddNoBubble() {
        device.tap("Chat with Your Doctor");
        device.await(() -> device.activity().navigationController.modalScreen != null);
        device.type(1, "Better, thanks");
        device.tap("Send");
        String answer = "Thank you, I have your message \"Better, thanks\" and will answer soon.";
        device.await(() -> device.texts().contains(answer));
        // The server recorded the typing states composing then paused. The read markers are
        // received then displayed, and displayed may come later, so it is waited for.
        assertEquals("[\"composing\",\"paused\"]", String.valueOf(device.server().record("jdoe", "room_typing_9")));
        device.await(() -> String.valueOf(device.server().record("jdoe", "room_markers_9")).contains("displayed"));
        assertEquals("[\"received\",\"displayed\"]", String.valueOf(device.server().record("jdoe", "room_markers_9")));
        List<String> texts = device.texts();
        // The answer shows once, so the typing states and read markers added no bubble of their
        // own.
        assertEquals(texts.indexOf(answer), texts.lastIndexOf(answer));
        device.back();
        device.settle();
    }

    @Test
    public void aDoctorChatWhoseChatServerIsDownSendsOverTheApi() throws Exception {
        // A socket opened on port 0 gets a free port from the OS and is closed at once, so nothing
        // listens there and the chat server connection fails.
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The doctor chat screen is built from JSON whose chat_auth points at that closed port.
        Screen screen = ScreenParser.parseScreen(new JSONObject("{\"name\": \"DoctorChat\","
                + " \"osController\": {\"iOS\": \"QuickBloxViewController\"}, \"progress\": 2,"
                + " \"action\": {\"type\": \"url\", \"value\": \"/messages/room\"},"
                + " \"data\": {\"message_room_id\": 9, \"chat_auth\": {\"host\": \"127.0.0.1\", \"port\": " + closedPort
                + ", \"domain\": \"chat.local\", \"user_id\": \"1001\", \"password\": \"x\","
                + " \"room_jid\": \"9_dialog@muc.chat.local\"}}}"), null, 1);
        // The screen is created through the activity's screen factory and shown as a modal, as a
        // screen parsed from a server answer would be.
        BaseScreen chat = device.activity().screenFactory.create(screen.osController);
        chat.screenData = screen;
        device.activity().navigationController.showModal(chat, null);
        device.settle();
        // The chat service never logs in, yet the sent message still shows and the chat stays
        // open.
        assertFalse(ChatService.getInstance().isLoggedIn());
        device.type(1, "Better, thanks");
        device.tap("Send");
        assertSame(chat, device.activity().navigationController.modalScreen);
        assertTrue(device.texts().toString(), device.texts().contains("Better, thanks"));
    }

    @Test
    public void aClosedDoctorChatDoesNotOpen() throws Exception {
        // With chatSessionIsClosed true the screen does not stay open: no modal is left, and a
        // closed notice shows.
        Screen screen = ScreenParser.parseScreen(new JSONObject("{\"name\": \"DoctorChat\","
                + " \"osController\": {\"iOS\": \"QuickBloxViewController\"}, \"data\": {\"chatSessionIsClosed\": true}}"),
                null, 1);
        BaseScreen chat = device.activity().screenFactory.create(screen.osController);
        chat.screenData = screen;
        device.activity().navigationController.showModal(chat, null);
        device.settle();
        assertNull(device.activity().navigationController.modalScreen);
        assertTrue(device.texts().toString(), device.texts().contains("This chat is closed"));
    }

    @Test
    public void inboxShowsTwentyThreadsAPageAndTappingAThreadSendsIt() throws Exception {
        // Builds 25 threads, each with a message_id and a numbered title.
        StringBuilder threads = new StringBuilder();
        for (int i = 1; i <= 25; i++) {
            threads.append(i > 1 ? ", " : "").append("{\"message_id\": \"").append(i)
                    .append("\", \"cell_data\": {\"title\": \"Thread ").append(i).append("\"}}");
        }
        BaseScreen inbox = device.showScreen("{\"name\": \"MessageCenter\", \"title\": \"Inbox\","
                + " \"osController\": {\"iOS\": \"MessageCenterListViewController\"},"
                + " \"data\": {\"list_data\": [" + threads + "]},"
                + " \"action\": {\"type\": \"url\", \"value\": \"/no_such_thread\"}}");
        // The first page ends at thread 20; Show more results adds the last five.
        assertTrue(device.texts().contains("Thread 20"));
        assertFalse(device.texts().contains("Thread 21"));
        device.tap("Show more results");
        assertTrue(device.texts().toString(), device.texts().contains("Thread 25"));
        device.tap("Thread 3");
        // Tapping a thread gives the screen its row data as selectedData, here with message_id 3.
        assertEquals("3", ((Map<?, ?>) Device.sent(inbox, "selectedData")).get("message_id"));
    }

    /** Lets the push subscription's work run (after its 3 seconds) until the device is subscribed or not. */
    private void awaitWork(boolean subscribed) {
        Context context = RuntimeEnvironment.getApplication();
        // Moves the main looper's clock on by 3 seconds so the delayed work is due, then waits
        // until the subscription state matches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        device.await(() -> SubscribeService.isSubscribed(context) == subscribed);
        assertEquals(subscribed, SubscribeService.isSubscribed(context));
    }

    /** The chat bubbles in a screen's container. */
    private static int bubbles(ViewGroup container) {
        // Counts only the container's direct children; bubbles nested deeper are not counted.
        int count = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            count += container.getChildAt(i) instanceof ChatBubbleView ? 1 : 0;
        }
        return count;
    }

    /** The text view of a bubble whose text matches the pattern. */
    private static TextView label(ViewGroup bubble, String pattern) {
        // Only direct children are searched, and String.matches needs the whole text to match the
        // pattern.
        for (int i = 0; i < bubble.getChildCount(); i++) {
            View child = bubble.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().matches(pattern)) {
                return (TextView) child;
            }
        }
        return null;
    }

    /** Whether a view under root shows the text, drawn (not faded out). */
    private static boolean shows(View root, String text) {
        // A view below full alpha ends this branch, so nothing under a faded view counts as shown.
        if (root.getAlpha() < 1f) {
            return false;
        }
        // contentEquals compares against any CharSequence, so styled text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return true;
        }
        // The loop condition also checks the type, so a view that is not a group just ends here.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (shows(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
