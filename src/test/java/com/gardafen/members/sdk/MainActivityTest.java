/*
 * Drives the app's start-up and password login through the Device helper, which creates, shows and
 * settles MainActivity under Robolectric, then checks the top screen and the texts on show. Each
 * test gets a fresh Device in setUp and stops it in tearDown. The logIn helper types into the
 * numbered fields and taps buttons by their labels. The tests cover the blocking screen during the
 * first download, the device check at start, and right, empty and refused logins up to the lock.
 * They also cover the remembered username and logout, which is checked on the server too.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.gardafen.members.sdk.api.ApiCallback;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.data.User;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.screens.LoginScreen;
import app.screens2.BlockingViewController;
import start.Device;

/**
 * The jobs of the start, through MainActivity against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Fields are addressed by number, 1 for the username and 2 for the password. The remember row
     * is tapped before "Log In" so its state is set when the login is sent.
     */
    private void logIn(String username, String password, boolean remember) {
        device.type(1, username);
        device.type(2, password);
        if (remember) {
            device.tap("Remember my username");
        }
        device.tap("Log In");
    }

    @Test
    public void startShowsTheBlockingScreenDuringTheFirstDownloadThenLogin() {
        // create() alone stops before the first download ends, which is why the blocking screen is
        // on top. show().settle() lets the download finish and brings up the login screen.
        device.create();
        assertTrue(device.activity().navigationController.getTopScreen() instanceof BlockingViewController);
        device.show().settle();
        assertTrue(device.activity().navigationController.getTopScreen() instanceof LoginScreen);
        assertTrue(device.texts().contains("Log In"));
    }

    @Test
    public void deviceCheckRunsAtStartAndItsRefusalIsTrackedWithoutBlockingTheMember() {
        // The log is cleared first so the match below can only come from this start and not from
        // an earlier test's output.
        ShadowLog.clear();
        device.start();
        // The test only needs the check's refusal to be logged under the SDK tag while the login
        // screen still comes up, so the member is not held back by it.
        assertTrue(ShadowLog.getLogsForTag("QBASDK").stream().anyMatch(log -> log.msg.contains("SafetyNet Attestation API is not available")));
        assertTrue(device.activity().navigationController.getTopScreen() instanceof LoginScreen);
    }

    @Test
    public void rightLoginShowsTheScreenThatTheServerNames() {
        device.start();
        logIn("jdoe", "Sunny-Day-42", false);
        assertEquals("MyGardafen", device.topScreen());
        assertTrue(device.texts().contains("Welcome, Jane"));
    }

    @Test
    public void emptyFieldShowsTheAppsMessage() {
        device.start();
        logIn("jdoe", "", false);
        assertEquals("AuthorizationLogin", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Password field is missing"));
    }

    @Test
    public void refusedLoginsShowTheAppsMessagesAndTheThirdWrongPasswordLocks() {
        device.start();
        logIn("ktaylor", "Old-Pass-1", false);
        assertTrue(device.texts().toString(), device.texts().contains("Login Expired."));
        // Each refusal shows a message screen, and back() closes it to reach the login form again
        // before the next attempt.
        device.back();
        logIn("jdoe", "Rainy-Day-1", false);
        assertEquals("AuthorizationLogin", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Invalid username and/or password."));
        device.back();
        // The second wrong password for the same account warns that one try is left, and the next
        // one shows the lock message.
        logIn("jdoe", "Rainy-Day-2", false);
        assertTrue(device.texts().toString(), device.texts().toString().contains("You will have one more chance to log in"));
        device.back();
        logIn("jdoe", "Rainy-Day-3", false);
        assertTrue(device.texts().toString(), device.texts().toString().contains("Account Locked."));
        device.back();
        // Locked: the right password is refused too.
        logIn("jdoe", "Sunny-Day-42", false);
        assertEquals("AuthorizationLogin", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().toString().contains("Account Locked."));
    }

    @Test
    public void rememberMeKeepsTheUsernameForTheNextStart() {
        device.start();
        logIn("jdoe", "Sunny-Day-42", true);
        device.restart();
        assertTrue(device.texts().toString(), device.texts().stream().anyMatch(t -> t.startsWith("[1]") && t.endsWith(": jdoe")));
    }

    @Test
    public void logoutClearsTheSessionAndTheNextStartShowsLogin() {
        device.start();
        logIn("rsmith", "Blue-Harbor-7", false);
        assertEquals("MyGardafen", device.topScreen());
        // The session's basic-auth value is kept before logout so it can be put back afterwards.
        // This proves the server refuses it, not only that the client dropped it.
        String session = SdkTracker.apiConfig.basicAuth;
        User.logOutBackgroundTasks();
        // settle() runs the background logout work started by the call above before the user is
        // checked.
        device.settle();
        assertNull(SdkTracker.currentUser);
        // The session ended on the server too: its credentials are refused there now.
        SdkTracker.apiConfig.basicAuth = session;
        HashMap<String, Object> member = new HashMap<>();
        member.put("logged_in_member_id", "50027");
        // The download is posted directly with the old credentials. The 401 in the returned
        // callback shows the server no longer accepts the ended session.
        Pair<Boolean, ?> download = SdkTracker.apiConfig.makeApiCall(ApiClient.HttpMethod.POST,
                "screens/logged_in_background_download", member, false);
        assertEquals(401, ((ApiCallback) download.second).code);
        device.restart();
        // After the restart no credentials are loaded, so the activity lands on the login screen.
        assertNull(SdkTracker.apiConfig.basicAuth);
        assertTrue(device.activity().navigationController.getTopScreen() instanceof LoginScreen);
    }
}
