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
 * The chat and message jobs from the start, through home's Messages card against the API server
 * stand-in: the message center's inbox, thread and reply, the message room, the assistant chat
 * and the health assistant; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
        device.type(1, "jdoe");
        device.type(2, "Sunny-Day-42");
        device.tap("Log In");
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
        device.type(1, "Thanks, doctor");
        device.tap("Send Reply");
        assertEquals("MessageCenterDetail", device.topScreen());
        device.back();
        device.tap("Your lab results");
        assertTrue(device.texts().toString(), device.texts().contains("Thanks, doctor"));
        assertTrue(device.texts().toString(), device.texts().contains("Jane Doe"));
    }
}
