package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.accessibility.ListenerAccessibilityDelegate;
import app.accessibility.TitledButtonAnnouncer;

import app.base.BaseScreen;
import app.res.ItemIds;

import com.gardafen.members.sdk.data.FormField;
import com.google.gson.JsonPrimitive;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Device;

/**
 * Video visits from the start, against the API server stand-in and OpenTok's stand-in: the
 * upcoming visit, the waiting room, the call with its provider and controls, leaving it and its
 * end by the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoVisitTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        // Both cameras exist, so switching can show the back camera; set before the device starts.
        Device.frontAndBackCameras();
        device = new Device().start();
        // The visit starts in five minutes, so it can be joined; its provider stays until the test's call
        device.server().keep("jdoe", "visit_when", new JsonPrimitive(OffsetDateTime.now().plusMinutes(5).toString()));
        device.server().keep("jdoe", "visit_provider_stays_seconds", new JsonPrimitive(0));
        // The visit's data is kept before login, so the screens served after login carry it.
        device.logIn("jdoe", "Sunny-Day-42");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** The room's control button that a screen reader calls by this title, or null. */
    private View control(String title) {
        List<View> views = new ArrayList<>();
        views.add(device.activity().findViewById(ItemIds.video_container));
        // Breadth-first walk of the video container's views; the list grows while it is walked, so
        // an index loop is used instead of an iterator.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            TitledButtonAnnouncer announcer = ListenerAccessibilityDelegate.findAnnouncer(view);
            if (announcer != null && title.equals(announcer.getUnlocalizedTitle())) {
                return view;
            }
            for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++) {
                views.add(((ViewGroup) view).getChildAt(c));
            }
        }
        return null;
    }

    @Test
    public void memberJoinsSeesTheProviderUsesTheControlsLeavesAndTheProviderEndsTheVisit() throws Exception {
        device.tap("My Visits");
        device.tap("Upcoming visit");
        assertEquals("UpcomingConsult", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Your consult is scheduled to begin in 10 minutes."));

        device.tap("Join Waiting Room");
        // allow() answers the permission prompt; true means one was shown.
        assertTrue("the camera and microphone are asked for", device.allow());
        assertEquals("the member's answer keeps the waiting room", "WaitingRoom", device.topScreen());
        device.await(() -> device.texts().contains("Dr. Ada Lind"));
        assertTrue("the room opens once the provider is in", device.activity().activeVideoScreen != null);
        assertTrue("the provider's stream shows with the provider's name", device.texts().contains("Dr. Ada Lind"));

        // Going to the background and back keeps the call: the waiting room under it waits no more
        Object room = device.activity().activeVideoScreen;
        device.leaveAndComeBack();
        // Five rounds of sleeping and settling give background work time to act after coming back,
        // so a replaced room would show before the identity check.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            device.settle();
        }
        // Compared by identity: the room must be the very same object, not a new one.
        assertTrue("the same room", room == device.activity().activeVideoScreen);

        // The room's consult status polling runs as the phone runs the service that the app started
        device.await(() -> device.texts().contains("Dr. Ada Lind is in your visit"));
        assertTrue(device.texts().toString(), device.texts().contains("Dr. Ada Lind is in your visit"));
        // Only the joined consult's status is kept.
        assertNull("no status of another visit", SdkTracker.apiConfig.getConsultStatus("9999"));

        // The controls are tapped by their icons, as in the start command
        assertTrue(device.tap("video_room_mic_on"));
        // The mute control's spoken title changes to say audio is muted.
        assertTrue("the mute button shows that audio is muted", control("Mute button, audio is muted.") != null);

        // The camera control is found before the tap, since its description is read again after
        // the switch.
        View camera = control("Switch camera button.");
        assertTrue(device.tap("video_room_camera_switch"));
        device.await(() -> "Back camera displayed.".equals(ListenerAccessibilityDelegate.findAnnouncer(camera).getUnlocalizedDescription()));
        assertEquals("Back camera displayed.", ListenerAccessibilityDelegate.findAnnouncer(camera).getUnlocalizedDescription());

        // A modal opened in the call shows over the video, which comes back once it is closed
        assertTrue(device.tap("video_room_upload"));
        assertTrue(device.texts().toString(), device.texts().contains("Add images that help the doctor see what is wrong."));
        // While a modal is open the main layout shows over the video; once it closes, the layout
        // is gone again.
        assertEquals(View.VISIBLE, device.activity().mainLayoutContainer.getVisibility());
        device.back();
        assertFalse(device.texts().toString(), device.texts().contains("Add images that help the doctor see what is wrong."));
        assertEquals(View.GONE, device.activity().mainLayoutContainer.getVisibility());
        assertTrue(device.tap("video_room_help"));
        assertTrue(device.texts().toString(), device.texts().contains(
                "If you can't see or hear your provider, check your connection and stay in the visit: your provider will call you."));
        device.back();
        assertEquals(View.GONE, device.activity().mainLayoutContainer.getVisibility());
        assertTrue(device.texts().toString(), device.texts().contains("Dr. Ada Lind"));

        assertTrue(device.tap("video_room_hangup"));
        assertTrue(device.texts().toString(), device.texts().contains("Are you sure you want to leave this Video visit?"));
        device.tap(device.activity().getString(android.R.string.yes));
        device.settle();
        assertNull(device.activity().activeVideoScreen);
        assertEquals(View.VISIBLE, device.activity().mainLayoutContainer.getVisibility());
        // Leaving empties the video container.
        assertEquals(0, ((android.view.ViewGroup) device.activity().findViewById(ItemIds.video_container)).getChildCount());
        assertEquals("the exit action shows home", "MyGardafen", device.topScreen());
        // Joining again after leaving must open a new room.
        device.tap("My Visits");
        device.tap("Upcoming visit");
        device.tap("Join Waiting Room");
        device.await(() -> device.texts().contains("Dr. Ada Lind is in your visit"));
        assertTrue("a second visit opens", device.activity().activeVideoScreen != null);

        // The provider ends the visit: its status is Completed, and the member is back at home
        device.server().providerLeaves("jdoe");
        device.await(() -> device.activity().activeVideoScreen == null);
        assertNull(device.activity().activeVideoScreen);
        assertEquals(View.VISIBLE, device.activity().mainLayoutContainer.getVisibility());
        assertEquals("MyGardafen", device.topScreen());
    }

    @Test
    public void joinIsEnabledFromTheDelayBeforeTheVisitAndTheCountdownRuns() throws Exception {
        // A screen of its own name: the app refreshes a shown screen of a served screen's name when the member's screens arrive
        String screen = "{\"name\": \"UpcomingVisitRules\", \"osController\": {\"iOS\": \"UpcomingConsultViewController\"},"
                + " \"progress\": 2, \"fields\": [{\"name\": \"when\", \"type\": \"text\", \"text\": \"%s\"},"
                + " {\"name\": \"start_video\", \"type\": \"callToActionButton\", \"title\": \"Join\"}],"
                + " \"hiddenFields\": {\"consult_id\": \"%s\", \"enable_delay_minutes\": \"10\"}}";
        // Fifteen minutes away with a 10-minute enable delay, Join stays disabled and the visit
        // shows as pending.
        BaseScreen upcoming = device.showScreen(String.format(screen, OffsetDateTime.now().plusMinutes(15), "4711"));
        View button = upcoming.fieldViews.get("start_video");
        assertFalse(button.isEnabled());
        assertTrue(device.texts().toString(), device.texts().contains("Pending video visit"));

        // Once the start is 9 minutes away, inside the 10-minute delay, 61 seconds on the clock
        // let the countdown enable Join.
        FormField.getFieldByName(upcoming.screenData.fields, "when").text = OffsetDateTime.now().plusMinutes(9).toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(button.isEnabled());
        assertTrue(device.texts().toString(), device.texts().contains("Join Waiting Room"));

        // A consult id that isn't a number keeps Join disabled even five minutes before the visit.
        upcoming = device.showScreen(String.format(screen, OffsetDateTime.now().plusMinutes(5), "abc"));
        assertFalse(upcoming.fieldViews.get("start_video").isEnabled());
    }
}
