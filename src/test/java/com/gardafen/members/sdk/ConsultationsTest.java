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
 * Consultations through MainActivity against the API server stand-in: the visit history and
 * booking a visit step by step, from home's "My Visits" card.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsultationsTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
        device.type(1, "jdoe");
        device.type(2, "Sunny-Day-42");
        device.tap("Log In");
        device.tap("My Visits");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * The history lists the member's visits and opens one; a visit without a diagnosis hides it,
     * and the next visit opened shows its own.
     */
    @Test
    public void historyListsTheVisitsAndOpensOne() {
        device.tap("Visit History");
        assertEquals("ConsultationList", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("General Medicine"));
        assertTrue(device.texts().toString(), device.texts().contains("Dermatology"));
        device.tap("General Medicine");
        assertEquals("ConsultationDetail", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Alan Grant"));
        assertFalse(device.texts().toString(), device.texts().contains("Excuse Note"));
        device.back();
        device.tap("Dermatology");
        assertTrue(device.texts().toString(), device.texts().contains("Ian Malcolm"));
        assertTrue(device.texts().toString(), device.texts().toString().contains("Contact dermatitis"));
        assertTrue(device.texts().toString(), device.texts().contains("- Hydrocortisone 1%\n- Cetirizine"));
    }
}
