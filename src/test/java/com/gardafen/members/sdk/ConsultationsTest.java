package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.HashMap;

import android.Manifest;

import app.base.BaseScreen;
import app.ui.ScreenParser;

import com.gardafen.members.sdk.views.FormFieldView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;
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
        // Every test begins logged in, so the hand-built screens below can take their flow params
        // from the screen already on top.
        device = new Device().start();
        device.logIn("jdoe", "Sunny-Day-42");
        // All taps in the tests start from the My Visits card.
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
        // This visit has no diagnosis, so the screen leaves out that whole section, "Excuse Note"
        // included.
        assertFalse(device.texts().toString(), device.texts().contains("Excuse Note"));
        device.back();
        device.tap("Dermatology");
        assertTrue(device.texts().toString(), device.texts().contains("Ian Malcolm"));
        // The diagnosis is part of a longer text, so it is checked as a substring of the joined
        // list; contains() on the list needs a whole element.
        assertTrue(device.texts().toString(), device.texts().toString().contains("Contact dermatitis"));
        // The prescriptions come as one text, one "- " line per drug joined by newlines.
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
        // The text typed in field 1 comes back on the confirmation screen checked below.
        device.type(1, "Sore throat");
        device.tap("General Medicine");
        device.tap("Find a Doctor");
        assertEquals(device.texts().toString(), "ConsultationProviders", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Dr. Alan Grant"));
        // A doctor seen for Dermatology in the history is not offered for General Medicine.
        assertFalse(device.texts().toString(), device.texts().contains("Dr. Ian Malcolm"));
        device.tap("Dr. Ellie Sattler");
        assertEquals(device.texts().toString(), "ConsultationSchedule", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("As soon as possible"));
        device.tap("Next");
        assertEquals(device.texts().toString(), "ConsultationImagesPcp", device.topScreen());
        device.tap("Continue");
        assertEquals(device.texts().toString(), "ConsultationContactInfo", device.topScreen());
        device.tap("Continue to Payment");
        assertEquals(device.texts().toString(), "ConsultationPayment", device.topScreen());
        device.type(1, "4111222233334444");
        // The first Pay is declined because the member is not yet marked paid.
        device.tap("Pay");
        assertTrue(device.texts().toString(), device.texts().contains("The payment was not accepted. No payment was taken."));
        // Back closes the error and leaves the payment screen with the typed card, so the second
        // Pay needs no retyping.
        device.back();
        assertEquals("ConsultationPayment", device.topScreen());

        // This must come after the declined attempt; marking the member paid earlier would skip
        // the decline.
        device.server().markPaid("jdoe");
        device.tap("Pay");
        assertEquals(device.texts().toString(), "ConsultationConfirmation", device.topScreen());
        // Only the last four digits are shown: 4111222233334444 gives XXXX4444.
        assertTrue(device.texts().toString(), device.texts().contains("XXXX4444"));
        assertTrue(device.texts().toString(), device.texts().contains("Sore throat"));
        device.tap("Request Visit");
        assertEquals(device.texts().toString(), "ConsultationSuccess", device.topScreen());
        device.tap("Visit History");
        // Two rows now: the General Medicine visit already in the history plus the one just
        // booked.
        assertEquals(device.texts().toString(), 2, Collections.frequency(device.texts(), "General Medicine"));
    }

    /** A time picker field of the given name, as the scheduling screens have them. */
    private static String picker(String name) {
        // The name goes into the JSON unescaped, so it must hold no quotes.
        return "{\"name\": \"" + name + "\", \"type\": \"formTextField\", \"title\": \"Time\","
                + " \"params\": \"JalriRaOptionDatePicker\"}";
    }

    /** Tomorrow at this hour in the device's zone, as the server sends a time. */
    private static String tomorrowAt(int hour) {
        // Tomorrow keeps the time in the future whatever hour the test runs. withTime zeroes the
        // minutes, seconds and millis, and the format carries the device's offset.
        return new DateTime().plusDays(1).withTime(hour, 0, 0, 0).toString(ISODateTimeFormat.dateTimeNoMillis());
    }

    /** A zone where it is now eight in the morning. */
    private static String zoneAtEight() {
        // Keeps the offset in -12..11. UTC hour 20: 8 - 20 + 12 = 0, floorMod gives 0, minus 12 is
        // -12. UTC hour 3: 17 becomes 5.
        int offset = Math.floorMod(8 - new DateTime(DateTimeZone.UTC).getHourOfDay() + 12, 24) - 12;
        // Etc/GMT names invert the sign: offset 5 gives "Etc/GMT-5", five hours ahead of UTC.
        // Offset 0 uses the plain name.
        return offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset);
    }

    /**
     * The picker first shows the earliest slot, an hour from now rounded up to the quarter (this
     * morning in the screen's zone); a picked slot makes the visit scheduled ("SCH"), with
     * request_dt the same as request_date.
     */
    @Test
    public void aPickedVisitTimeIsScheduled() throws Exception {
        // schedule_delay is 3600 seconds. At 8:00–8:59 an hour later, rounded up to the quarter,
        // lands between 9:00 and 10:00. So "Today" and "AM" hold at any time the test runs.
        BaseScreen screen = device.showScreen("{\"name\": \"ConsultationSchedule\", \"progress\": 1, \"osController\": {\"iOS\":"
                + " \"ConsultationScheduleViewController\"}, \"hiddenFields\": {\"schedule_delay\": \"3600\"},"
                + " \"data\": {\"time_zone\": \"" + zoneAtEight() + "\"}, \"fields\": [" + picker("request_date") + "]}");
        assertTrue(device.texts().toString(), device.texts().stream().anyMatch(t -> t.matches("Today, \\d+:(00|15|30|45) AM")));
        ((FormFieldView) screen.fieldViews.get("request_date")).setFieldValue(tomorrowAt(10));
        // Picking a time switches the visit to scheduled.
        assertEquals("SCH", Device.sent(screen, "mode"));
        assertEquals(Device.sent(screen, "request_date"), Device.sent(screen, "request_dt"));
    }

    /**
     * A behavioral-health visit asks for three times: equal times show the error, three distinct
     * ones go on to the next step with the delivery mode and method.
     */
    @Test
    public void behavioralHealthVisitNeedsThreeDistinctTimes() {
        device.tap("Speak to a Doctor");
        device.tap("Behavioral Health");
        device.tap("Find a Doctor");
        device.tap("Dr. Grace Hobson");
        assertEquals(device.texts().toString(), "ConsultationBhSchedule", device.topScreen());
        // With nothing picked yet, the three times are equal, so Submit shows the uniqueness
        // error.
        device.tap("Submit");
        assertTrue(device.texts().toString(), device.texts().contains("Selected appointment times must be unique"));
        // Back closes the error, so the top screen fetched next is the schedule screen itself.
        device.back();
        BaseScreen screen = device.activity().navigationController.getTopScreen();
        // Hours 9, 10 and 11 tomorrow are distinct, so the next Submit goes on.
        for (int i = 0; i < 3; i++) {
            ((FormFieldView) screen.fieldViews.get("requested_dates." + i)).setFieldValue(tomorrowAt(9 + i));
        }
        // These values are sent once the three times are set.
        assertEquals("Scheduled", Device.sent(screen, "mode_of_delivery"));
        assertEquals("Video", Device.sent(screen, "method_of_delivery"));
        device.tap("Submit");
        assertEquals(device.texts().toString(), "ConsultationImagesPcp", device.topScreen());
    }

    /**
     * The confirmation of an on-demand visit sends no date, and "Next Available" sends no
     * provider.
     */
    @Test
    public void confirmationDropsTheOnDemandDateAndNextAvailable() throws Exception {
        // The confirmation screen shown next sees these values as the flow so far.
        HashMap<String, Object> flow = device.activity().navigationController.getTopScreen().formParams.params;
        flow.put("cc_info.masked_card_number", "4111222233334444");
        flow.put("mode", "OND");
        flow.put("request_date", "As soon as possible");
        flow.put("provider_id", "Next Available");
        BaseScreen screen = device.showScreen("{\"name\": \"ConsultationConfirmation\", \"progress\": 1, \"osController\": {\"iOS\":"
                + " \"ConsultationConfirmationViewController\"}, \"hiddenFields\": {\"cost\": \"25\"}, \"fields\":"
                + " [{\"name\": \"cc_info.masked_card_number\", \"type\": \"formTextLabel\", \"title\": \"Card\"}]}");
        // With mode OND and provider "Next Available", neither key is sent.
        assertFalse(screen.buildRequestParams().params.containsKey("request_date"));
        assertFalse(screen.buildRequestParams().params.containsKey("provider_id"));
        // After switching to SCH with a numeric id, both keys are sent. So the drop depends on
        // these values, not on the keys being present.
        screen.formParams.params.put("mode", "SCH");
        screen.formParams.params.put("provider_id", "502");
        assertEquals("As soon as possible", Device.sent(screen, "request_date"));
        assertEquals("502", Device.sent(screen, "provider_id"));
    }

    /** A dermatology visit by phone needs a photo before it goes on. */
    @Test
    public void phoneDermatologyVisitNeedsAPhoto() throws Exception {
        HashMap<String, Object> flow = device.activity().navigationController.getTopScreen().formParams.params;
        // Dermatology by phone is the combination that requires a photo.
        flow.put("specialty_name", "Dermatology");
        flow.put("communication_method", "Phone");
        BaseScreen screen = device.showScreen("{\"name\": \"ConsultationImagesPcp\", \"progress\": 1, \"osController\": {\"iOS\": \"ConsultationImagesPcp\"},"
                + " \"fields\": [{\"name\": \"attached_images\", \"type\": \"photoPicker\", \"title\": \"Photos\"},"
                + " {\"name\": \"next\", \"type\": \"callToActionButton\", \"title\": \"Continue\", \"action\":"
                + " {\"type\": \"url\", \"value\": \"/consult/pcp\", \"needsValidation\": true}}]}");
        // needsValidation runs the check before /consult/pcp is requested. With no photo attached,
        // it fails.
        device.tap("Continue");
        assertTrue(device.texts().toString(), device.texts().contains("At least 1 image is required for this type of visit"));
        device.back();
        assertEquals("ConsultationImagesPcp", device.topScreen());
    }

    /** Picks a photo in the gallery once the picker has opened it. */
    private void pickGalleryPhoto() throws Exception {
        device.pickGalleryPhoto();
        // The photo modal must be open here; the "Add File to My Visits" tap that follows happens
        // inside it.
        assertTrue(device.activity().navigationController.hasModal());
    }

    /**
     * A photo picked in the gallery is added to the member's files through the photo modal: the
     * modal closes, the files list stays on top and shows the new file.
     */
    @Test
    public void aPhotoIsAddedToTheFiles() throws Exception {
        // Granted before the tap that opens the picker.
        shadowOf(device.activity()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.tap("My Files");
        assertEquals("ImagesList", device.topScreen());
        device.tap("Add File");
        pickGalleryPhoto();
        // The text typed in field 1 becomes the file's title, which the list then shows.
        device.type(1, "Rash");
        device.tap("Add File to My Visits");
        assertFalse(device.activity().navigationController.hasModal());
        assertEquals("ImagesList", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Rash"));
    }

    /** An image added to a visit ends on the upload's completion screen. */
    @Test
    public void anImageIsAddedToAVisit() throws Exception {
        shadowOf(device.activity()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.tap("Visit History");
        device.tap("Dermatology");
        device.tap("Add Images");
        assertEquals("ImageUploadInfo", device.topScreen());
        device.tap("Add an Image");
        pickGalleryPhoto();
        device.tap("Add File to My Visits");
        // From a visit, closing the modal goes on to the completion screen, not back to a list.
        assertFalse(device.activity().navigationController.hasModal());
        assertEquals("ImageUploadComplete", device.topScreen());
    }

    /** Filters chosen in the filter modal come back to the provider search and narrow its rows. */
    @Test
    public void chosenFiltersNarrowTheProviders() throws Exception {
        // The filter screen is registered before the list is shown, since the Filters action opens
        // it by name as a modal.
        SdkTracker.screenManager.screenOptions.add(ScreenParser.parseScreen(new JSONObject("{\"name\":"
                + " \"ConsultationBhNewProviderFilter\", \"identifier\": \"ConsultationBhNewProviderFilter\","
                + " \"osController\": {\"iOS\": \"FilterViewController\"}, \"fields\": [{\"name\": \"evenings\","
                + " \"type\": \"cellWithSwitch\", \"title\": \"Evenings\", \"options\": [{\"name\": \"Y\", \"value\": \"Y\"},"
                + " {\"name\": \"N\", \"value\": \"N\"}]}, {\"name\": \"saveButton\", \"type\": \"callToActionButton\","
                + " \"title\": \"Save\"}]}"), null, 1));
        device.showScreen("{\"name\": \"ConsultationBhNewProviderList\", \"progress\": 1, \"osController\": {\"iOS\":"
                + " \"NewProviderListViewController\"}, \"data\": {\"list_data\": ["
                + "{\"cell_data\": {\"title\": \"Dr. Day\", \"filterable_hash\": {\"evenings\": false}}},"
                + " {\"cell_data\": {\"title\": \"Dr. Night\", \"filterable_hash\": {\"evenings\": true}}}]},"
                + " \"fields\": [{\"name\": \"filter_providers_link\", \"type\": \"callToActionButton\", \"title\": \"Filters\","
                + " \"action\": {\"type\": \"modal_screen\", \"value\": \"ConsultationBhNewProviderFilter\"}}]}");
        // Unfiltered, both rows show; Dr. Day is the one the filter should remove.
        assertTrue(device.texts().toString(), device.texts().contains("Dr. Day"));
        device.tap("Filters");
        // Switching Evenings on keeps only rows whose filterable_hash has evenings true.
        device.tap("Evenings");
        device.tap("Save");
        // Save closes the modal and returns to the list it was opened from.
        assertEquals("ConsultationBhNewProviderList", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Dr. Night"));
        assertFalse(device.texts().toString(), device.texts().contains("Dr. Day"));
    }
}
