/*
 * Builds a video room manager for a live activity whose content is a FrameLayout root, then waits
 * for the room to connect and publish. The builder gets credentials parsed from a JSON object, a
 * logger that collects messages, a formatter that returns the template unchanged and a listener
 * that appends each event map. The test thread polls the synchronized event list until two events
 * have come or five seconds have passed. It then checks the log, the views added to the root, and
 * the order and jwt of the events.
 */
package app.videoroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The video room on the OpenTok stand-in: it connects, publishes the camera preview into the root
 * layout and reports the room's events with the visit's token.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRoomManagerTest {

    @Test
    public void roomConnectsPublishesAndReportsItsEvents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        List<HashMap<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
        List<String> log = new ArrayList<>();

        org.json.JSONObject data = new org.json.JSONObject();
        try {
            data.put("apiKey", "key").put("sessionId", "session").put("token", "token").put("jwt", "visit-jwt");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        // Nothing after build() starts the room, so building it is enough to begin connecting; the
        // returned manager is not kept.
        new VideoRoomManager.Builder(activity)
                .setRootLayout(root)
                .setCredentials(SessionCredentials.fromJson(data))
                .setLogger((level, msg) -> log.add(msg))
                .setFormatter((template, args) -> template)
                .setEventListener(events::add)
                .build();

        // The events go out on the room's own event thread.
        long deadline = System.currentTimeMillis() + 5000;
        while (events.size() < 2 && System.currentTimeMillis() < deadline) {
            // In Robolectric's paused looper mode, work posted to the main thread runs only when
            // the looper is idled, so it is idled on every poll.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        // The whole log list is the failure message, so a failed check prints every message
        // collected.
        assertTrue(log.toString(), log.contains("Publisher streamCreated"));
        assertTrue(root.getChildCount() > 0);
        // Events keep their order: the session's connection comes first, then the publisher's
        // stream. The first carries the jwt that was put into the credentials JSON.
        assertEquals("SESSION_SESSION_CONNECTED", events.get(0).get("log_status_cd"));
        assertEquals("visit-jwt", events.get(0).get("jwt"));
        assertEquals("PUBLISHER_STREAM_CREATED", events.get(1).get("log_status_cd"));
    }
}
