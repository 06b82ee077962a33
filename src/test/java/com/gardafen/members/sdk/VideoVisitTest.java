package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.accessibility.ListenerAccessibilityDelegate;
import app.accessibility.TitledButtonAnnouncer;

import app.base.BaseScreen;
import app.res.ItemIds;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.RuntimeEnvironment;

import start.Device;

/**
 * Video visits from the start, against the API server stand-in and OpenTok's stand-in: the
 * upcoming visit, the waiting room, the call with its controls and leaving it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoVisitTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
        device.logIn("jdoe", "Sunny-Day-42");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** The provider's side of the call: a session of the visit's session id that publishes. */
    private static List<Stream> providerJoins(String sessionId, String name) {
        List<Stream> received = new ArrayList<>();
        Session provider = new Session.Builder(RuntimeEnvironment.getApplication(), "k-demo", sessionId).build();
        provider.setSessionListener(new Session.SessionListener() {
            @Override
            public void onConnected(Session session) {
                session.publish(new Publisher.Builder(RuntimeEnvironment.getApplication()).name(name).build());
            }

            @Override
            public void onDisconnected(Session session) {
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                received.add(stream);
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                received.remove(stream);
            }

            @Override
            public void onError(Session session, OpentokError error) {
            }
        });
        provider.connect("T1==connection_data=" + java.net.URLEncoder.encode("{\"userName\": \"" + name + "\"}",
                java.nio.charset.StandardCharsets.UTF_8));
        return received;
    }

    /** The room's control button that a screen reader calls by this title, or null. */
    private View control(String title) {
        List<View> views = new ArrayList<>();
        views.add(device.activity().findViewById(ItemIds.video_container));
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

    private void tap(View view) {
        view.performClick();
        device.settle();
    }

    @Test
    public void memberJoinsTheVisitSeesTheProviderUsesTheControlsAndLeaves() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        device.tap("My Visits");
        device.tap("Upcoming visit");
        assertEquals("UpcomingConsult", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Your consult is scheduled to begin in 10 minutes."));

        device.tap("Join Waiting Room");
        assertEquals("WaitingRoom", device.topScreen());
        for (int i = 0; i < 20 && device.activity().activeVideoScreen == null; i++) {
            device.settle();
        }
        assertTrue("the room opens once the provider is in", device.activity().activeVideoScreen != null);
        device.settle();

        List<Stream> memberStreams = providerJoins("visit-4711", "Dr. Ada Lind");
        device.settle();
        assertEquals("the provider receives the member's stream", 1, memberStreams.size());
        assertTrue(device.texts().toString(), device.texts().contains("Dr. Ada Lind"));

        // Going to the background and back keeps the call: the waiting room under it waits no more
        Object room = device.activity().activeVideoScreen;
        device.leaveAndComeBack();
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            device.settle();
        }
        assertTrue("the same room", room == device.activity().activeVideoScreen);
        assertEquals(1, memberStreams.size());

        // Robolectric creates no service on startService: the room's consult status polling is built here
        ServiceController<WaitingRoomPollingService> polling = Robolectric.buildService(WaitingRoomPollingService.class).create();
        for (int i = 0; i < 20 && !device.texts().contains("Dr. Ada Lind is in your visit"); i++) {
            Thread.sleep(100);
            device.settle();
        }
        polling.destroy();
        assertTrue(device.texts().toString(), device.texts().contains("Dr. Ada Lind is in your visit"));

        tap(control("Mute button."));
        assertTrue("the mute button shows that audio is muted", control("Mute button, audio is muted.") != null);

        View camera = control("Switch camera button.");
        tap(camera);
        for (int i = 0; i < 20 && !"Back camera displayed.".equals(ListenerAccessibilityDelegate.findAnnouncer(camera).getUnlocalizedDescription()); i++) {
            Thread.sleep(50);
        }
        assertEquals("Back camera displayed.", ListenerAccessibilityDelegate.findAnnouncer(camera).getUnlocalizedDescription());

        // A modal opened in the call shows over the video, which comes back once it is closed
        tap(control("Upload image button."));
        assertTrue(device.texts().toString(), device.texts().contains("Add images that help the doctor see what is wrong."));
        assertEquals(View.VISIBLE, device.activity().mainLayoutContainer.getVisibility());
        device.back();
        assertFalse(device.texts().toString(), device.texts().contains("Add images that help the doctor see what is wrong."));
        assertEquals(View.GONE, device.activity().mainLayoutContainer.getVisibility());
        tap(control("Help button."));
        assertTrue(device.texts().toString(), device.texts().contains(
                "If you can't see or hear your provider, check your connection and stay in the visit: your provider will call you."));
        device.back();

        tap(control("Hang up button."));
        assertTrue(device.texts().toString(), device.texts().contains("Are you sure you want to leave this Video visit?"));
        device.tap(device.activity().getString(android.R.string.yes));
        device.settle();
        assertNull(device.activity().activeVideoScreen);
        assertEquals(View.VISIBLE, device.activity().mainLayoutContainer.getVisibility());
        assertEquals(0, ((android.view.ViewGroup) device.activity().findViewById(ItemIds.video_container)).getChildCount());
        assertEquals("the exit action shows home", "MyGardafen", device.topScreen());
        device.tap("My Visits");
        device.tap("Upcoming visit");
        device.tap("Join Waiting Room");
        for (int i = 0; i < 20 && device.activity().activeVideoScreen == null; i++) {
            device.settle();
        }
        assertTrue("a second visit opens", device.activity().activeVideoScreen != null);
    }

    @Test
    public void joinIsEnabledFromTheDelayBeforeTheVisitAndTheCountdownRuns() throws Exception {
        String screen = "{\"name\": \"UpcomingConsult\", \"osController\": {\"iOS\": \"UpcomingConsultViewController\"},"
                + " \"progress\": 2, \"fields\": [{\"name\": \"when\", \"type\": \"text\", \"text\": \"%s\"},"
                + " {\"name\": \"start_video\", \"type\": \"callToActionButton\", \"title\": \"Join\"}],"
                + " \"hiddenFields\": {\"consult_id\": \"%s\", \"enable_delay_minutes\": \"10\"}}";
        BaseScreen upcoming = device.showScreen(String.format(screen, OffsetDateTime.now().plusMinutes(15), "4711"));
        View button = upcoming.valdaLor.get("start_video");
        assertFalse(button.isEnabled());
        assertTrue(device.texts().toString(), device.texts().contains("Pending video visit"));

        FormField.getFieldByName(upcoming.screenData.fields, "when").text = OffsetDateTime.now().plusMinutes(9).toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(button.isEnabled());
        assertTrue(device.texts().toString(), device.texts().contains("Join Waiting Room"));

        upcoming = device.showScreen(String.format(screen, OffsetDateTime.now().plusMinutes(5), "abc"));
        assertFalse(upcoming.valdaLor.get("start_video").isEnabled());
    }
}
