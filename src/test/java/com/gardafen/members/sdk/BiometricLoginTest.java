package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Device;

/**
 * Biometric login, through MainActivity against the API server stand-in: with biometrics on, the
 * member who comes back to the app finds the session locked until the prompt lets them in.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricLoginTest {

    private Device device;
    private final Device.Fingerprint sensor = new Device.Fingerprint();

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
        device.logIn("jdoe", "Sunny-Day-42");
        device.activity().biometricManager = sensor;
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private boolean locked() {
        return device.activity().authOverlayController.isOverlayVisible();
    }

    @Test
    public void comingBackPromptsAndTheRightFingerUnlocks() {
        SdkTracker.currentForm.setBiometricsEnabled(true);
        sensor.rightFinger = true;
        device.leaveAndComeBack();
        assertEquals(1, sensor.prompts);
        assertFalse(locked());
        assertEquals("MyGardafen", device.topScreen());
    }

    @Test
    public void aFailedPromptKeepsTheLockUntilTheButtonsPromptSucceeds() {
        SdkTracker.currentForm.setBiometricsEnabled(true);
        device.leaveAndComeBack();
        assertTrue(locked());
        sensor.rightFinger = true;
        assertTrue(device.tap("Log in with fingerprint"));
        assertFalse(locked());
    }

    @Test
    public void withoutBiometricsComingBackLocksNothing() {
        device.leaveAndComeBack();
        assertEquals(0, sensor.prompts);
        assertFalse(locked());
    }
}
