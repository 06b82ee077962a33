package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.gardafen.members.sdk.utils.WaitingRoomPollingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Device;

/**
 * The booking's dermatology intake with its treatments, the primary-care doctor picker, the
 * generic detail and templated list screens and the on-demand visit's start, through
 * MainActivity against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IntakeAndDoctorsTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
        device.logIn("jdoe", "Sunny-Day-42");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * A dermatology booking asks for the current treatments: one found by the search and filled
     * in on the form comes back to the intake as a row in place of the empty history.
     */
    @Test
    public void aDermatologyVisitAddsACurrentTreatment() {
        device.tap("My Visits");
        device.tap("Speak to a Doctor");
        device.tap("Dermatology");
        device.tap("Find a Doctor");
        device.tap("Dr. Ian Malcolm");
        assertEquals(device.texts().toString(), "ConsultationDermIntake", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("No treatments added"));
        device.tap("Add a treatment");
        assertTrue(device.activity().navigationController.hasModal());
        device.type(1, "hydro");
        device.tap("Hydrocortisone 1% cream");
        device.tap("Next");
        device.type(2, "Cream");
        device.type(3, "Daily");
        device.tap("Add");
        assertFalse(device.activity().navigationController.hasModal());
        assertTrue(device.texts().toString(), device.texts().toString().contains("Cream, daily"));
        assertFalse(device.texts().toString(), device.texts().contains("No treatments added"));
        device.tap("Cream, daily");
        device.tap("Remove Treatment");
        assertTrue(device.texts().toString(), device.texts().contains("No treatments added"));
        device.tap("Continue");
        assertEquals(device.texts().toString(), "ConsultationSchedule", device.topScreen());
    }

    @Test
    public void aTreatmentAddedAfterACancelledEditIsAddedBesideTheOthers() {
        device.tap("My Visits");
        device.tap("Speak to a Doctor");
        device.tap("Dermatology");
        device.tap("Find a Doctor");
        device.tap("Dr. Ian Malcolm");
        for (String[] treatment : new String[][] {{"Cream", "Daily"}, {"Pill", "Weekly"}}) {
            device.tap("Add a treatment");
            device.type(1, "hydro");
            device.tap("Hydrocortisone 1% cream");
            device.tap("Next");
            device.type(2, treatment[0]);
            device.type(3, treatment[1]);
            device.tap("Add");
            if (treatment[0].equals("Cream")) {
                device.tap("Cream, daily");
                device.tap("Edit Treatment");
                device.back();
                assertFalse(device.activity().navigationController.hasModal());
            }
        }
        assertTrue(device.texts().toString(), device.texts().toString().contains("Cream, daily"));
        assertTrue(device.texts().toString(), device.texts().toString().contains("Pill, weekly"));
    }

    /** The primary-care doctor picked from the member's doctors fills the visit's doctor fields. */
    @Test
    public void aVisitTakesThePrimaryCareDoctorPickedFromMyDoctors() {
        device.tap("My Visits");
        device.tap("Speak to a Doctor");
        device.tap("General Medicine");
        device.tap("Find a Doctor");
        device.tap("Dr. Ellie Sattler");
        device.tap("Next");
        assertEquals(device.texts().toString(), "ConsultationImagesPcp", device.topScreen());
        device.tap("Choose from My Doctors");
        assertTrue(device.activity().navigationController.hasModal());
        device.tap("Tom Baker");
        assertFalse(device.activity().navigationController.hasModal());
        assertTrue(device.texts().toString(), device.texts().contains("[1] null: Tom"));
        assertTrue(device.texts().toString(), device.texts().contains("[2] null: Baker"));
    }

    /** A doctor added from My Doctors closes the form and shows in the list. */
    @Test
    public void aDoctorAddedShowsInMyDoctors() {
        device.tap("Health Records");
        device.tap("My Doctors");
        device.tap("Add a Doctor");
        assertTrue(device.activity().navigationController.hasModal());
        device.type(1, "Ann");
        device.type(2, "Lee");
        device.tap("Save Doctor");
        assertFalse(device.activity().navigationController.hasModal());
        assertEquals("DoctorsList", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().toString().contains("Ann Lee"));
        assertTrue(device.texts().toString(), device.texts().toString().contains("Maria Gomez"));
    }

    /**
     * A tap on the booking's success screen starts the on-demand visit of the screen action's
     * start_onDemand_consult_id: the visit's id is kept and the waiting room's polling starts.
     */
    @Test
    public void theSuccessScreenStartsTheOnDemandVisit() throws Exception {
        device.showScreen("{\"name\": \"ConsultationSuccess\", \"progress\": 1, \"osController\": {\"iOS\":"
                + " \"ConsultationSuccessViewController\"}, \"action\": {\"type\": \"custom\", \"value\": \"none\","
                + " \"data\": {\"start_onDemand_consult_id\": \"123\"}}, \"fields\": [{\"name\": \"done\","
                + " \"type\": \"callToActionButton\", \"title\": \"Done\", \"action\": {\"type\": \"custom\","
                + " \"value\": \"done\"}}]}");
        device.tap("Done");
        assertEquals(123L, SdkConfig.Companion.getInstance().getConsultationId());
        assertEquals(WaitingRoomPollingService.class.getName(),
                shadowOf(device.activity()).getNextStartedService().getComponent().getClassName());
    }
}
