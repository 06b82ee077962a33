/*
 * Covers the settings landing, biometrics, permissions, help center and server-switch screens
 * reached after logging in, plus the sign-up flow from the login screen, each with a fresh Device
 * against the local API server. logInAndOpen logs in and taps a side-menu row, and shown() joins
 * the visible texts for use as the failure message. Some tests read a screen's field views by name
 * to check enabled states. One builds a screen from inline JSON to drive a username check that
 * fails, and one starts a second API server to switch to.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import app.base.BaseScreen;
import app.ui.MediaPermissions;

import com.gardafen.members.sdk.api.ApiClient;

import com.gardafen.members.sdk.views.SwitchFieldView;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import server.devserver.ApiServer;
import start.Device;

/**
 * The settings screens, reached from the side menu's "Settings" and "Help Center" rows, and
 * onboarding, reached from the login screen's sign-up link, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndOnboardingTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** Logs in as jdoe and opens the side menu's row. */
    private BaseScreen logInAndOpen(String menuRow) {
        device.logIn("jdoe", "Sunny-Day-42");
        device.tap("Menu Button");
        device.tap(menuRow);
        return device.activity().navigationController.getTopScreen();
    }

    private String shown() {
        return device.texts().toString();
    }

    @Test
    public void settingsShowTheVersionAndTurnDemoModeOn() {
        logInAndOpen("Settings");
        assertEquals("SettingsLanding", device.topScreen());
        // The version line ends with the API base URL, so the landing shows which server the app
        // uses.
        assertTrue(shown(), shown().contains("Version 1.0 (1) - " + ApiClient.baseUrl));
        // Texts are matched one by one, so "Demo Mode" and its "OFF" value are separate entries.
        assertTrue(shown(), device.texts().containsAll(java.util.Arrays.asList("Demo Mode", "OFF")));
        device.tap("Demo Mode");
        device.tap("Turn ON");
        // Turning it on sets the shared config's flag. Reopening settings then shows ON, and
        // counting the "Demo Mode" entries checks that the reload did not add a second row.
        assertTrue(SdkConfig.Companion.getInstance().isDemoModeEnabled());
        assertTrue(shown(), shown().contains("ON"));
        device.back();
        device.tap("Menu Button");
        device.tap("Settings");
        assertTrue(shown(), device.texts().contains("ON"));
        assertEquals(1, Collections.frequency(device.texts(), "Demo Mode"));
    }

    @Test
    public void biometricsSettingShowsItsUnavailableTextOnce() {
        logInAndOpen("Settings");
        device.tap("Face ID & Fingerprint");
        BaseScreen biometrics = device.activity().navigationController.getTopScreen();
        assertTrue(biometrics.fieldViews.get("touchIDSwitch") instanceof SwitchFieldView);
        // The phone has no biometric sensor: the switch can't be turned on.
        assertTrue(shown(), device.texts().contains(
                "To use Biometric Auth for the app, you must first have Biometric Auth enabled on your device."));
        // The tap reports false on the disabled switch, and the switch stays off.
        assertFalse(device.tap("Use Biometric Auth"));
        assertFalse(((SwitchFieldView) biometrics.fieldViews.get("touchIDSwitch")).isSwitchOn());
        // The screen is refreshed, left and opened again. Counting its text fields then checks
        // that the unavailable message was added only once.
        biometrics.refreshScreen();
        device.back();
        device.tap("Face ID & Fingerprint");
        biometrics = device.activity().navigationController.getTopScreen();
        assertEquals(1, biometrics.screenData.fields.stream().filter(f -> "text".equals(f.type)).count());
    }

    @Test
    public void permissionsOnceAllIsAllowedLeadToAllSetWhichRegistersForPush() {
        logInAndOpen("Settings");
        device.tap("Permissions");
        assertEquals("SettingsPermissions", device.topScreen());
        // The screen first has to accept taps.
        assertFalse(device.activity().isInteractionBlocked());
        // All media permissions and fine location are granted up front, so "Allow Access" finds
        // nothing to ask and goes straight to the all-set screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MediaPermissions.PERMISSIONS.toArray(new String[0]));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device.tap("Allow Access");
        assertEquals("SettingsAllSet", device.topScreen());
        // The first visit asks Play services for the token; the next one registers it.
        device.back();
        device.tap("Allow Access");
        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(token);
        // The server's push registration record for the account holds the same token the Firebase
        // instance reports.
        assertEquals(token, device.server().record("jdoe", "push_registration").getAsJsonObject().get("FirebaseToken").getAsString());
    }

    @Test
    public void helpCenterReportsAProblemByMail() {
        logInAndOpen("Help Center");
        device.tap("Report a Problem");
        assertTrue(shown(), device.texts().containsAll(java.util.Arrays.asList("[ ] The app", "[ ] A visit")));
        device.tap("The app");
        // Choosing the topic starts a mail intent wrapped in a chooser, and the inner intent's
        // mailto data carries the support address.
        Intent chooser = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("app-support@example.com", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void signUpGoesFromTheCodeToAllSet() {
        device.tap("New here? Sign Up");
        assertEquals("ActivationCallType", device.topScreen());
        device.type(1, "NOPE-1");
        device.tap("Continue");
        // A wrong activation code shows an error, and back() dismisses it before the right code is
        // tried.
        assertTrue(shown(), shown().contains("That code is not valid. Check it and try again."));
        device.back();
        device.type(1, "garda-2026");
        device.tap("Continue");
        assertEquals("ActivationAccount", device.topScreen());
        View signUp = device.activity().navigationController.getTopScreen().fieldViews.get("signUpButton");
        // The sign-up button starts disabled and stays disabled while the typed username is
        // reported as taken.
        assertFalse(signUp.isEnabled());
        device.type(1, "jdoe");
        device.type(2, "Sunny-Day-99");
        assertTrue(shown(), shown().contains("That username is taken."));
        assertFalse(signUp.isEnabled());
        device.back();
        device.type(1, "newmember");
        device.type(2, "Sunny-Day-99");
        assertTrue(signUp.isEnabled());
        device.tap("Sign Up");

        assertEquals("EmployerSearch", device.topScreen());
        device.type(1, "a");
        // One letter lists no employers. With "ac" only the matching names show, and tapping one
        // finishes sign-up.
        assertFalse(shown(), shown().contains("Acme Manufacturing"));
        device.type(1, "ac");
        assertTrue(shown(), device.texts().containsAll(java.util.Arrays.asList("Acme Manufacturing", "Acorn Health Partners")));
        assertFalse(shown(), shown().contains("Blue River Schools"));
        device.tap("Acme Manufacturing");
        assertEquals("AllSet", device.topScreen());
        assertTrue(shown(), shown().contains("You're all set!"));
        device.tap("Go to Log In");
        assertEquals("AuthorizationLogin", device.topScreen());
        // The new account then logs in like any other.
        device.logIn("newmember", "Sunny-Day-99");
        assertEquals("MyGardafen", device.topScreen());
    }

    @Test
    public void theCodeScreenLeadsBackToLogIn() {
        device.tap("New here? Sign Up");
        device.tap("I already have an account");
        assertEquals("AuthorizationLogin", device.topScreen());
        // The stack holds only the login screen afterwards, so the code screen was replaced rather
        // than a second login pushed on top.
        assertEquals(1, device.activity().navigationController.screenStack.size());
    }

    @Test
    public void usernameCheckThatFailsKeepsSignUpDisabled() throws Exception {
        // The username check points at a URL the server does not serve. The failed check must
        // leave sign-up disabled even with both fields typed.
        BaseScreen screen = device.showScreen("{\"name\": \"ActivationAccount\", \"osController\": {\"iOS\": \"ActivationAccountViewController\"},"
                + " \"fields\": [{\"name\": \"username\", \"type\": \"formTextField\", \"params\": \"JalriRaOptionAsyncValidation\","
                + " \"action\": {\"type\": \"url\", \"value\": \"no_such_check\"}},"
                + " {\"name\": \"password\", \"type\": \"formTextField\"},"
                + " {\"name\": \"signUpButton\", \"type\": \"callToActionButton\", \"title\": \"Sign Up\"}]}");
        device.type(1, "anyone");
        device.type(2, "x");
        assertFalse(screen.fieldViews.get("signUpButton").isEnabled());
    }

    @Test
    public void switchServerClosesOnTheSameServerAndStartsOverOnAnother() throws Exception {
        logInAndOpen("Settings");
        device.tap("Switch Server");
        assertTrue(shown(), shown().contains("Current Server:\n" + ApiClient.baseUrl));
        // Entering the current base URL closes the dialog and stays on the landing screen while
        // logged in.
        device.type(1, ApiClient.baseUrl);
        device.tap("Switch");
        assertEquals("SettingsLanding", device.topScreen());

        ApiServer other = new ApiServer();
        // Port 0 lets the system pick a free port, which baseUrl() then reports. Switching to it
        // changes ApiClient.baseUrl and starts over at login, and the server is stopped in
        // finally.
        other.start(0);
        try {
            device.tap("Switch Server");
            device.type(1, other.baseUrl());
            device.tap("Switch");
            assertEquals(other.baseUrl(), ApiClient.baseUrl);
            assertEquals("AuthorizationLogin", device.topScreen());
        } finally {
            other.stop();
        }
    }
}
