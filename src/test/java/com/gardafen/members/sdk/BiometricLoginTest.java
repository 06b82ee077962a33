/*
 * Drives biometric login on a simulated device with a fingerprint sensor, with each test logged in
 * from setUp. device.finger answers the prompt showing at the time with the right finger, a wrong
 * finger or a cancel, and the tests assert that it returned true. locked reads whether the
 * activity's auth overlay is visible. leaveAndComeBack sends the app away and back, which is when
 * the lock should appear if biometrics are on.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.data.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Device;

/**
 * Biometric login, through MainActivity and its BiometricAuthenticator against the API server
 * stand-in, on a phone with a fingerprint sensor: the offer after login and the settings switch
 * turn biometrics on with the member's finger; with them on, the member who comes back to the app
 * finds the session locked until the finger opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricLoginTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        // fingerprintSensor() is called before start(), so the device has the sensor from launch.
        device = new Device().fingerprintSensor().start();
        device.logIn("jdoe", "Sunny-Day-42");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private boolean locked() {
        return device.activity().authOverlayController.isOverlayVisible();
    }

    private String shown() {
        return device.texts().toString();
    }

    @Test
    public void loginOffersBiometricsAndTheRightFingerTurnsThemOn() {
        // Right after login the opt-in offer is on top.
        assertEquals(shown(), "BiometricsOptIn", device.topScreen());
        device.tap("Turn On Biometrics");
        assertTrue(shown(), shown().contains("Verify It's You"));
        // The right finger turns biometrics on for the current user and moves on to home, which
        // greets the member by first name.
        assertTrue(device.finger("right"));
        assertTrue(SdkTracker.currentUser.hasBiometricsEnabled());
        assertEquals("MyGardafen", device.topScreen());
        assertTrue(shown(), shown().contains("Welcome, Jane"));
    }

    @Test
    public void biometricsStayOnWhenTheMemberLogsOutAndInAgain() {
        device.tap("Turn On Biometrics");
        device.finger("right");
        // Logging out runs background tasks, and settle lets them finish before the restart. The
        // check after logging in again then reads what was stored.
        User.logOutBackgroundTasks();
        device.settle();
        device.restart();
        device.logIn("jdoe", "Sunny-Day-42");
        assertTrue(SdkTracker.currentUser.hasBiometricsEnabled());
        // The offer still comes after logging in again, and Not Now leaves it for home.
        device.tap("Not Now");
        assertTrue(shown(), shown().contains("Welcome, Jane"));
    }

    @Test
    public void aWrongFingerOrACancelledPromptKeepsTheOfferAndStoresNothing() {
        device.tap("Turn On Biometrics");
        // Neither a wrong finger nor a cancel turns biometrics on, and the offer stays on top
        // until Not Now.
        assertTrue(device.finger("wrong"));
        assertTrue(device.finger("cancel"));
        assertFalse(SdkTracker.currentUser.hasBiometricsEnabled());
        assertEquals("BiometricsOptIn", device.topScreen());
        device.tap("Not Now");
        assertEquals("MyGardafen", device.topScreen());
    }

    @Test
    public void theSettingsSwitchTurnsThemOnAndAWrongFingerKeepsTheLock() {
        device.tap("Not Now");
        device.tap("Menu Button");
        device.tap("Settings");
        device.tap("Face ID & Fingerprint");
        // The tap's result is asserted, so a missing switch fails with the shown texts as the
        // message.
        assertTrue(shown(), device.tap("Use Fingerprint"));
        assertTrue(device.finger("right"));
        assertTrue(SdkTracker.currentUser.hasBiometricsEnabled());
        device.leaveAndComeBack();
        assertTrue(locked());
        // A wrong finger keeps the overlay. The right finger then removes it and leaves the
        // settings screen on top, as it was before leaving.
        assertTrue(device.finger("wrong"));
        assertTrue(locked());
        assertTrue(device.finger("right"));
        assertFalse(locked());
        assertEquals("SettingsBiometrics", device.topScreen());
    }

    @Test
    public void aCancelledPromptKeepsTheLockUntilTheButtonsPromptSucceeds() {
        device.tap("Turn On Biometrics");
        device.finger("right");
        device.leaveAndComeBack();
        // Cancelling the prompt that appears on return keeps the lock. The overlay's fingerprint
        // button opens a new prompt, and the right finger there unlocks.
        assertTrue(device.finger("cancel"));
        assertTrue(locked());
        assertTrue(device.tap("Log in with fingerprint"));
        assertTrue(device.finger("right"));
        assertFalse(locked());
    }

    @Test
    public void withoutBiometricsComingBackLocksNothing() {
        device.tap("Not Now");
        device.leaveAndComeBack();
        // Without biometrics, coming back shows no verify prompt and no overlay.
        assertFalse(shown(), shown().contains("Verify It's You"));
        assertFalse(locked());
    }
}
