/*
 * Checks the inactivity session timers. setUp turns on alarm auto-scheduling and starts the test
 * WorkManager before the device starts and logs in, so the alarms fire as the main looper's clock
 * moves. pass() advances that clock and settles the device, and sessionNotice() reads the session
 * notification's text. The tests follow the warning one minute before the timeout and the logout
 * at it, and the message with an overridden format. They also check that the alarm receivers
 * ignore intents with an action or arriving while a form is open.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gardafen.members.base.utils.timers.LogoutAlarmReceiver;
import com.gardafen.members.base.utils.timers.WarningAlarmReceiver;

import java.time.Duration;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import session.notification.SessionNotifications;
import start.Device;

/**
 * The session timers: the member's inactivity brings the warning, then the logout back to the
 * login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTimersTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        // Auto-scheduling lets the shadow alarm manager run set alarms when the looper's clock
        // reaches them. It is turned off again in tearDown because the setting is static and would
        // carry over to later tests.
        ShadowAlarmManager.setAutoSchedule(true);
        Device.startWorkManager();
        device = new Device().start();
        device.logIn("jdoe", "Sunny-Day-42");
    }

    @After
    public void tearDown() {
        device.stop();
        ShadowAlarmManager.setAutoSchedule(false);
    }

    /** Lets this much time pass on the phone's clock. */
    private void pass(Duration time) {
        // Idling the main looper for the duration moves Robolectric's clock forward and runs
        // everything due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        device.settle();
    }

    /** The text of the session notification (id 2), null when none shows. */
    private String sessionNotice() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The warning and the logout message both post under id 2, so the later one replaces the
        // earlier.
        Notification notification = shadowOf(manager).getNotification(2);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void inactivityWarnsAMinuteBeforeAndThenLogsOutToTheLoginScreen() {
        assertEquals("MyGardafen", device.topScreen());
        // One minute short of the timeout reaches the warning but not the logout. await waits for
        // the notification instead of requiring it right after settle.
        pass(Duration.ofMinutes(MainActivity.SESSION_TIMEOUT_MINUTES - 1));
        assertTrue(device.await(() -> sessionNotice() != null));
        assertTrue(sessionNotice(), sessionNotice().startsWith("Your Gardafen Members session will end at "));
        assertEquals("MyGardafen", device.topScreen());

        // The last minute reaches the timeout: the user is cleared, the login screen returns and
        // the notification text changes.
        pass(Duration.ofMinutes(1));
        assertTrue(device.await(() -> "AuthorizationLogin".equals(device.topScreen())));
        assertEquals("Your session ended", sessionNotice());
        assertNull(SdkTracker.currentUser);
        assertTrue(device.texts().toString(), device.texts().contains("Log In"));
    }

    @Test
    public void warningNamesTheAppAndTheEndTimeInEitherPlaceholderStyle() {
        Context context = device.activity();
        // The expected end time is one minute from now in hour, minute and AM/PM form.
        String end = new DateTime(System.currentTimeMillis()).plusMinutes(1).toString(DateTimeFormat.forPattern("h:mm a"));
        assertEquals("Your Gardafen Members session will end at " + end, SessionNotifications.sessionEndMessage(context));
        // An entry in trackingParams keyed by the default format text overrides it. The
        // replacement uses positional "%n$@" placeholders with the end time first, and the
        // expected text shows both values land in their slots.
        SdkTracker.trackingParams.put("Your %s session will end at %s", "At %2$@ your %1$@ session ends");
        try {
            assertEquals("At " + end + " your Gardafen Members session ends", SessionNotifications.sessionEndMessage(context));
        } finally {
            // The shared static map is restored in finally so the override cannot reach other
            // tests, even when the assertion fails.
            SdkTracker.trackingParams.remove("Your %s session will end at %s");
        }
    }

    @Test
    public void alarmsWithAnActionOrWhileAFormIsOpenAreIgnored() {
        Context context = device.activity();
        // A logout intent with an action is ignored, and so is one without an action while a form
        // is open. So the notification that follows comes from the warning receiver alone, and the
        // user stays logged in.
        new LogoutAlarmReceiver().onReceive(context, new Intent("logout"));
        device.activity().setFormOpen(true);
        new LogoutAlarmReceiver().onReceive(context, new Intent());
        device.activity().setFormOpen(false);
        new WarningAlarmReceiver().onReceive(context, new Intent());
        assertTrue(device.await(() -> sessionNotice() != null));
        assertTrue(sessionNotice(), sessionNotice().startsWith("Your Gardafen Members session will end at "));
        assertNotNull(SdkTracker.currentUser);
        assertEquals("MyGardafen", device.topScreen());
    }
}
