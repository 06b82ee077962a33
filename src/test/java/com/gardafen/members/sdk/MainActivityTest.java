package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.data.User;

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
        device.create();
        assertTrue(device.activity().navigationController.getTopScreen() instanceof BlockingViewController);
        device.show().settle();
        assertTrue(device.activity().navigationController.getTopScreen() instanceof LoginScreen);
        assertTrue(device.texts().contains("Log In"));
    }

    @Test
    public void deviceCheckRunsAtStartAndItsRefusalIsTrackedWithoutBlockingTheMember() {
        ShadowLog.clear();
        device.start();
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
    public void wrongPasswordShowsTheAppsMessage() {
        device.start();
        logIn("jdoe", "Rainy-Day-1", false);
        assertEquals("AuthorizationLogin", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Invalid username and/or password."));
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
        User.logOutBackgroundTasks();
        device.settle();
        assertNull(SdkTracker.currentForm);
        device.restart();
        assertNull(SdkTracker.apiConfig.basicAuth);
        assertTrue(device.activity().navigationController.getTopScreen() instanceof LoginScreen);
    }
}
