/*
 * Walks the Health Records screens of a logged-in member through MainActivity. start.Device taps
 * and types by visible text, and the asserts read the top screen's name and the texts shown. setUp
 * opens the Health Records card for every test, so each test begins on RecordsLanding, the screen
 * that Save and back return to. Several tests leave a screen and open it again, to check that a
 * change was kept and not only shown. showList and row build a screen from JSON, so the list
 * controller can be tested on its own.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Device;

/**
 * The health records from home's "Health Records" card, against the API server stand-in: the
 * medical history, the member's doctors, care team, files and lab results.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthRecordsTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
        device.logIn("jdoe", "Sunny-Day-42");
        device.tap("Health Records");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** Whether a shown text holds this text (a row shows its title and subtitle in one text). */
    private boolean shows(String text) {
        // Lowercases both sides and tests containment, so a part of a longer shown text is enough
        // to match, whatever its case.
        return device.texts().stream().anyMatch(shown -> shown.toLowerCase().contains(text.toLowerCase()));
    }

    @Test
    public void anAddedMedicationAndDrugAllergyAreSavedAndShowOnTheNextVisit() {
        device.tap("Medical History");
        assertEquals("MyMedicalHistory", device.topScreen());
        assertTrue(device.texts().toString(), shows("Lisinopril"));
        device.tap("Add new medication");
        // The add form opens as a modal over the history; its closing after Add is checked further
        // down.
        assertTrue(device.activity().navigationController.hasModal());
        // Field 1 of the form takes the search text. "amo" matches Amoxicillin but not Ibuprofen.
        device.type(1, "amo");
        assertTrue(device.texts().toString(), shows("Amoxicillin"));
        assertFalse(shows("Ibuprofen"));
        device.tap("Amoxicillin");
        // A shown "[x] " is a checked box, and the message names the box expected to start checked
        // once a drug is picked.
        assertTrue("currently taking", device.texts().contains("[x] "));
        // Once the drug is picked, field 1 takes the dose and field 2 the frequency. They come
        // back joined as "500 mg, Twice a day" on the next visit.
        device.type(1, "500 mg");
        device.type(2, "Twice a day");
        device.tap("Add");
        assertFalse(device.activity().navigationController.hasModal());
        assertTrue(device.texts().toString(), shows("Amoxicillin"));
        // A drug allergy picked from the search takes the drug's name; only its reaction is typed.
        device.tap("Add new allergy");
        device.tap("Drug");
        device.type(1, "cod");
        device.tap("Codeine");
        assertTrue("still allergic", device.texts().contains("[x] "));
        device.type(1, "Rash");
        device.tap("Add");
        assertFalse(device.activity().navigationController.hasModal());
        // Save returns to RecordsLanding. The asserts after reopening Medical History then check
        // what a new visit shows, not what the form held.
        device.tap("Save");
        assertEquals("RecordsLanding", device.topScreen());

        device.tap("Medical History");
        assertTrue(device.texts().toString(), shows("Amoxicillin"));
        assertTrue(shows("500 mg, Twice a day"));
        assertTrue(device.texts().toString(), shows("Codeine\nRash"));
    }

    @Test
    public void aSearchStartsFromTwoLetters() {
        device.tap("Medical History");
        device.tap("Add new medication");
        // One letter shows no match. With two letters, "am" matches both Amoxicillin and
        // Amlodipine.
        device.type(1, "a");
        assertFalse(device.texts().toString(), shows("Amoxicillin"));
        device.type(1, "am");
        assertTrue(device.texts().toString(), shows("Amoxicillin"));
        assertTrue(shows("Amlodipine"));
    }

    @Test
    public void anAddedAllergyAsksBeforeLeavingUnsaved() {
        device.tap("Medical History");
        // Leaving with nothing added goes straight back, without a prompt.
        device.back();
        assertEquals("RecordsLanding", device.topScreen());
        device.tap("Medical History");
        device.tap("Add new allergy");
        device.tap("Food/Other");
        device.type(1, "Peanut");
        device.type(2, "Swelling");
        device.tap("Add");
        assertTrue(device.texts().toString(), shows("Peanut"));
        // Back with an unsaved allergy asks first. OK discards the allergy, so Peanut is absent
        // when the history is opened again.
        device.back();
        assertTrue(device.texts().toString(), shows("Are you sure you want to leave?"));
        device.tap("OK");
        assertEquals("RecordsLanding", device.topScreen());
        assertFalse(device.texts().toString(), shows("Are you sure you want to leave?"));
        // The dialog must not leave the activity blocked; the next tap on Medical History is
        // asserted to succeed.
        assertFalse(device.activity().isInteractionBlocked());
        assertTrue(device.tap("Medical History"));
        assertFalse(shows("Peanut"));
    }

    @Test
    public void anEditedDoctorShowsTheNewName() {
        device.tap("My Doctors");
        assertTrue(device.texts().toString(), shows("Maria Gomez"));
        assertTrue(device.texts().toString(), shows("Family Medicine"));
        device.tap("Maria Gomez");
        assertEquals("DoctorDetail", device.topScreen());
        device.tap("Edit");
        assertEquals("DoctorEdit", device.topScreen());
        // Field 2 of the edit form is the last name. Both the list shown after Save and the list
        // opened again show the new name.
        device.type(2, "Gomez-Ruiz");
        device.tap("Save");
        assertEquals("DoctorsList", device.topScreen());
        assertTrue(device.texts().toString(), shows("Maria Gomez-Ruiz"));
        assertTrue(shows("Tom Baker"));
        device.back();
        device.tap("My Doctors");
        assertTrue(device.texts().toString(), shows("Maria Gomez-Ruiz"));
    }

    @Test
    public void doctorDetailsFormatThePhoneAndCallIt() {
        // CALL_PHONE is granted first, so tapping the number can start an ACTION_CALL activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        device.tap("My Doctors");
        device.tap("Maria Gomez");
        // The first number keeps its trailing "+89" after the formatted digits. The second number
        // has no such suffix.
        assertTrue(device.texts().toString(), shows("(555) 123-4567 +89"));
        assertTrue(shows("(555) 123-4500"));
        device.tap("(555) 123-4567 +89");
        Intent call = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        device.back();
        device.tap("Tom Baker");
        // Tom Baker's details show "None" where a value is missing, and no Fax row at all.
        assertTrue(device.texts().toString(), shows("None"));
        assertFalse(shows("Fax"));
    }

    @Test
    public void aRemovedCareTeamMemberIsGone() {
        device.tap("My Care Team");
        assertTrue(device.texts().toString(), shows("Dr. Ann Lee"));
        device.tap("Dr. Ann Lee");
        assertEquals("CareTeamProfile", device.topScreen());
        assertTrue(device.texts().toString(), shows("Primary care"));
        // Removal asks for confirmation, naming the care team member. After OK and back, the list
        // no longer shows them, and the list opened again agrees.
        device.tap("Remove from my care team");
        assertTrue(device.texts().toString(), shows("Remove Dr. Ann Lee from your care team?"));
        device.tap("OK");
        device.back();
        assertFalse(device.texts().toString(), shows("Dr. Ann Lee"));
        assertTrue(shows("Sam Ortiz, RN"));
        device.back();
        device.tap("My Care Team");
        assertFalse(shows("Dr. Ann Lee"));
    }

    @Test
    public void aFileOpensFromTheList() {
        device.tap("My Files");
        assertTrue(device.texts().toString(), shows("lab.pdf"));
        assertTrue(shows("xray.png"));
        // Tapping a file starts an ACTION_VIEW activity, here with MIME type application/pdf for
        // lab.pdf.
        device.tap("lab.pdf");
        Intent open = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void labResultsPageAndOpenTheirDetails() {
        device.tap("Lab Results");
        assertEquals("LabResults", device.topScreen());
        // Page 1 holds Blood count and Vitamin D but not Iron, and has no Previous page button.
        // Page 2 holds Iron and Urinalysis and has no Next page button.
        assertTrue(device.texts().toString(), shows("Blood count (Jan 5, 2026)"));
        assertTrue(shows("Vitamin D (Feb 2, 2026)"));
        assertFalse(shows("Iron"));
        assertTrue(shows("Page 1"));
        assertFalse(shows("Previous page"));
        device.tap("Next page");
        List<String> texts = device.texts();
        assertTrue(texts.toString(), shows("Page 2"));
        assertFalse(shows("Blood count"));
        assertFalse(shows("Next page"));
        // On page 2 the hint comes before the rows, and of the two Mar 9 results, Iron comes
        // before Urinalysis.
        assertTrue(texts.indexOf("Pick a result, then View Result") < texts.indexOf("Iron (Mar 9, 2026)"));
        assertTrue(texts.indexOf("Iron (Mar 9, 2026)") < texts.indexOf("Urinalysis (Mar 9, 2026)"));
        device.tap("Previous page");
        // A row is first picked by tapping it and then opened with View Result.
        device.tap("Blood count (Jan 5, 2026)");
        device.tap("View Result");
        assertEquals("LabResult", device.topScreen());
        assertTrue(device.texts().toString(), shows("Repeat in a year"));
        assertTrue(shows("Normal"));
    }

    @Test
    public void aDetailHidesAFieldWithABlankValue() {
        device.tap("Lab Results");
        device.tap("Next page");
        device.tap("Iron (Mar 9, 2026)");
        device.tap("View Result");
        assertTrue(device.texts().toString(), shows("80 mcg/dL"));
        // The top screen's fieldViews has no entry for result_note, so a blank field gets no view
        // at all rather than an empty one.
        assertFalse(device.activity().navigationController.getTopScreen().fieldViews.containsKey("result_note"));
    }

    /** A screen of this controller whose list_data holds these entries as JSON. */
    private void showList(String controller, String entries) throws Exception {
        // The controller is picked through osController.iOS, and the given rows go under
        // data.list_data.
        device.showScreen("{\"name\": \"Results\", \"title\": \"Results\", \"osController\": {\"iOS\": \"" + controller
                + "\"}, \"action\": {\"type\": \"url\", \"value\": \"/screens/show/HelpLanding\"},"
                + " \"data\": {\"list_data\": [" + entries + "]}, \"fields\": []}");
    }

    private static String row(String title) {
        // Each row has only a title and an empty subtitle. The test then matches the shown text as
        // exactly the title, with a list contains.
        return "{\"cell_data\": {\"title\": \"" + title + "\", \"subtitle\": \"\"}}";
    }

    @Test
    public void aListShowsTwentyRowsAndMoreOnRequest() throws Exception {
        // Builds 25 rows. Only the first 20 show, and "Show more results" brings in the other 5
        // and then disappears.
        StringBuilder entries = new StringBuilder(row("Result 1"));
        for (int i = 2; i <= 25; i++) {
            entries.append(", ").append(row("Result " + i));
        }
        showList("ListViewController", entries.toString());
        assertTrue(device.texts().toString(), device.texts().contains("Result 20"));
        assertFalse(device.texts().contains("Result 21"));
        device.tap("Show more results");
        assertTrue(device.texts().toString(), device.texts().contains("Result 25"));
        assertFalse(device.texts().contains("Show more results"));
    }

    @Test
    public void aListRowOpensItsDetails() {
        // Immunizations has records, so its empty-list text is absent. A row opens the
        // Immunization detail screen.
        device.tap("Immunizations");
        assertEquals("Immunizations", device.topScreen());
        assertTrue(device.texts().toString(), shows("Influenza"));
        assertTrue(shows("Tetanus (Tdap)"));
        assertFalse(shows("No immunizations on record"));
        device.tap("Tetanus (Tdap)");
        assertEquals("Immunization", device.topScreen());
        assertTrue(device.texts().toString(), shows("Booster every 10 years"));
        assertTrue(shows("Dr. Maria Gomez"));
    }

    @Test
    public void aSectionOpensToItsRows() {
        device.tap("Care Plan");
        assertTrue(device.texts().toString(), shows("Goals"));
        assertTrue(shows("Follow-ups"));
        // Care Plan lists its sections, and tapping Goals shows that section's rows.
        device.tap("Goals");
        assertTrue(device.texts().toString(), shows("Walk 30 minutes a day"));
        assertTrue(shows("Cholesterol below 200 mg/dL"));
    }
}
