package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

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

    /**
     * A visit is booked from "Speak to a Doctor" through each step; the stand-in takes no payment
     * until this test marks the member paid, and the booked visit then shows in the history.
     */
    @Test
    public void aVisitIsBookedStepByStepAndShowsInTheHistory() {
        device.tap("Speak to a Doctor");
        assertEquals("ConsultationMembers", device.topScreen());
        device.type(1, "Sore throat");
        device.tap("General Medicine");
        device.tap("Find a Doctor");
        assertEquals(device.texts().toString(), "ConsultationProviders", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Dr. Alan Grant"));
        assertFalse(device.texts().toString(), device.texts().contains("Dr. Ian Malcolm"));
        device.tap("Dr. Ellie Sattler");
        assertEquals(device.texts().toString(), "ConsultationSchedule", device.topScreen());
        device.tap("Next");
        assertEquals(device.texts().toString(), "ConsultationImagesPcp", device.topScreen());
        device.tap("Continue");
        assertEquals(device.texts().toString(), "ConsultationContactInfo", device.topScreen());
        device.tap("Continue to Payment");
        assertEquals(device.texts().toString(), "ConsultationPayment", device.topScreen());
        device.type(1, "4111222233334444");
        device.tap("Pay");
        assertTrue(device.texts().toString(), device.texts().contains("The payment was not accepted. No payment was taken."));
        device.back();
        assertEquals("ConsultationPayment", device.topScreen());

        device.server().markPaid("jdoe");
        device.tap("Pay");
        assertEquals(device.texts().toString(), "ConsultationConfirmation", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("XXXX4444"));
        assertTrue(device.texts().toString(), device.texts().contains("Sore throat"));
        device.tap("Request Visit");
        assertEquals(device.texts().toString(), "ConsultationSuccess", device.topScreen());
        device.tap("Visit History");
        assertEquals(device.texts().toString(), 2, Collections.frequency(device.texts(), "General Medicine"));
    }
}
