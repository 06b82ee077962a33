/*
 * Shows each input field type on a fresh Device, has the member type, tap, drag or pick through
 * its view, and checks the value that Device.sent reports under a key, or the screen's formParams
 * after a button sends. Dialog-based fields are driven through ShadowDialog.getLatestDialog, and
 * wheels and sliders through their views directly. device.settle runs between a step and the check
 * that depends on it. The photo picker test logs in and adds a modal screen to the screen manager,
 * then follows a gallery pick through the upload to the uuid the server returns. The date and time
 * cases fix their input so each expected string can be worked out.
 */
package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.base.BaseScreen;
import app.res.ItemIds;
import app.screens2.PhotoUploadScreen;
import app.ui.ScreenParser;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.views.timepicker.base.WheelPicker;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import start.Device;

/**
 * Each field type of a server's screen, drawn by the app on the started MainActivity: the member
 * types or taps through its view and the value goes into the screen's request.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldTypesTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void textFieldSendsWhatIsTyped() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"first_nm\", \"type\": \"formTextField\", \"title\": \"First name\","
                + " \"placeholder\": \"First name\"}");
        device.type(1, "Jane");
        // Device.sent reads the value that the screen would send under the field's name.
        assertEquals("Jane", Device.sent(screen, "first_nm"));
    }

    @Test
    public void halfWidthFieldsShareTheirRowSideBySide() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"first_nm\", \"type\": \"formTextField\", \"params\": \"JalriRaOptionHalfSize\","
                + " \"placeholder\": \"First name\"}, {\"name\": \"last_nm\", \"type\": \"formTextField\", \"params\":"
                + " \"JalriRaOptionHalfSize\", \"placeholder\": \"Last name\"}");
        View first = screen.fieldViews.get("first_nm");
        View last = screen.fieldViews.get("last_nm");
        // row is the width of the parent that both half-size fields share.
        int row = ((View) first.getParent()).getWidth();
        // Each field must be wider than a third of the row, so neither collapsed.
        assertTrue(first.getWidth() + " of " + row, first.getWidth() > row / 3 && last.getWidth() > row / 3);
        // The first must end at or before the second begins, so they sit side by side with a
        // non-zero height.
        assertTrue(first.getRight() <= last.getLeft() && first.getHeight() > 0 && last.getHeight() > 0);
    }

    @Test
    public void checkCellSendsTheCheckedOptionsText() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"smoker\", \"type\": \"cellWithCheck\", \"title\": \"I smoke\","
                + " \"options\": [{\"name\": \"Y\", \"text\": \"Yes\", \"value\": \"1\"},"
                + " {\"name\": \"N\", \"text\": \"\", \"value\": \"0\"}]}");
        // Clicking the checkbox inside the cell checks it.
        screen.fieldViews.get("smoker").findViewById(ItemIds.checkbox).performClick();
        // A checked cell sends the Y option's text "Yes", not its value "1".
        assertEquals("Yes", Device.sent(screen, "smoker"));
    }

    @Test
    public void checkCellShowsARestoredUncheckedValueUnchecked() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"smoker\", \"type\": \"cellWithCheck\", \"title\": \"I smoke\", \"text\": \"Yes\","
                + " \"options\": [{\"name\": \"Y\", \"text\": \"Yes\", \"value\": \"1\"},"
                + " {\"name\": \"N\", \"text\": \"\", \"value\": \"0\"}]}");
        HashMap<String, Object> saved = new HashMap<>();
        // The saved value "0" is the N option's value, which stands for unchecked.
        saved.put("smoker", "0");
        ((CheckboxField) screen.fieldViews.get("smoker")).setFieldValue(saved);
        // Though the field's text was "Yes", the restored "0" must leave the checkbox unselected.
        assertFalse(screen.fieldViews.get("smoker").findViewById(ItemIds.checkbox).isSelected());
        // Unchecked, the cell sends the N option's empty text.
        assertEquals("", Device.sent(screen, "smoker"));
    }

    @Test
    public void radioButtonsSendTheTappedOption() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"contact_by\", \"type\": \"formRadioButtons\", \"title\": \"Contact me by\","
                + " \"options\": [{\"name\": \"phone\", \"text\": \"Phone\", \"value\": \"P\"},"
                + " {\"name\": \"email\", \"text\": \"Email\", \"value\": \"E\"}]}");
        device.tap("Email");
        // The tapped option sends its value "E".
        assertEquals("E", Device.sent(screen, "contact_by"));
    }

    @Test
    public void switchSendsItsOnValue() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"reminders\", \"type\": \"cellWithSwitch\", \"title\": \"Reminders\","
                + " \"options\": [{\"name\": \"Y\", \"value\": \"on\"}, {\"name\": \"N\", \"value\": \"off\"}]}");
        device.tap("Reminders");
        // The tap switches the cell on, so it sends the Y option's value.
        assertEquals("on", Device.sent(screen, "reminders"));
    }

    @Test
    public void buttonSendsTheScreensFieldsWithItsRequest() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"first_nm\", \"type\": \"formTextField\", \"placeholder\": \"First name\"},"
                + " {\"name\": \"send\", \"type\": \"callToActionButton\", \"title\": \"Send\", \"action\":"
                + " {\"type\": \"url\", \"value\": \"/screens/profile/update\", \"method\": \"POST\"}}");
        device.type(1, "Jane");
        device.tap("Send");
        // After the tap, formParams holds the typed field's value as sent with the POST.
        assertEquals("Jane", screen.formParams.params.get("first_nm"));
    }

    @Test
    public void sliderSendsTheOptionItIsDraggedTo() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"pain\", \"type\": \"slider\", \"title\": \"Pain\", \"options\":"
                + " [{\"text\": \"Low\", \"value\": \"1\"}, {\"text\": \"Mid\", \"value\": \"2\"},"
                + " {\"text\": \"High\", \"value\": \"3\"}]}");
        ViewGroup slider = (ViewGroup) screen.fieldViews.get("pain");
        // The cell's last child is the track that takes the drag.
        View bar = slider.getChildAt(slider.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // The press lands at x = 1, the left end, on the track's middle row.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        // The drag moves to the last pixel of the track, 50 ms later.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() - 1, y, 0));
        // Lifting there, 100 ms after the press, lets the slider snap to the nearest option, the
        // last of the three.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() - 1, y, 0));
        // settle lets the slider finish settling before its value is read.
        device.settle();
        assertEquals("3", Device.sent(screen, "pain"));
    }

    @Test
    public void stepperSendsTheStepsTapped() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"tablets\", \"type\": \"stepper\", \"title\": \"Tablets\", \"text\": \"1\","
                + " \"data\": {\"min\": 0, \"max\": 4, \"step\": 1}}");
        device.tap("+");
        device.tap("+");
        // It starts at "1", and two taps of step 1 give 3, within the range 0 to 4.
        assertEquals("3", Device.sent(screen, "tablets"));
    }

    @Test
    public void ratingSendsTheAnswerOfTheTappedStar() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"visit_rating\", \"type\": \"formSurvey\", \"title\": \"Rate your visit\","
                + " \"data\": {\"answers\": [\"poor\", \"fair\", \"good\", \"great\"]}}");
        ((ViewGroup) screen.fieldViews.get("visit_rating")).getChildAt(2).performClick();
        assertEquals("good", Device.sent(screen, "visit_rating"));
    }

    @Test
    public void segmentControlSendsTheTappedSegment() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"frequency\", \"type\": \"segmentControlField\", \"options\":"
                + " [{\"text\": \"Daily\", \"value\": \"D\"}, {\"text\": \"Weekly\", \"value\": \"W\"}]}");
        device.tap("Weekly");
        assertEquals("W", Device.sent(screen, "frequency"));
    }

    @Test
    public void yesNoCellSendsTheAnswerPickedInItsDialog() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"aspirin\", \"type\": \"cellWithSubtitle\", \"title\": \"Aspirin\","
                + " \"text\": \"1 tablet, daily\", \"options\": [{\"name\": \"Y\", \"text\": \"Taking it\", \"value\": \"Y\","
                + " \"selected\": true}, {\"name\": \"N\", \"text\": \"Stopped\", \"value\": \"N\"}]}");
        device.tap("Aspirin");
        // The cell starts on "Taking it"; the dialog opened by tapping it picks "Stopped".
        device.tap("Stopped");
        assertEquals("N", Device.sent(screen, "aspirin"));
    }

    @Test
    public void dropDownSendsTheValueOfThePickedOption() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"state\", \"type\": \"formTextField\", \"title\": \"State\", \"options\":"
                + " [{\"text\": \"Ohio\", \"value\": \"OH\"}, {\"text\": \"Texas\", \"value\": \"TX\"}]}");
        DropDownView dropDown = ((FormFieldView) screen.fieldViews.get("state")).getDropDown();
        // performClick opens the list; setSelection(1) stands in for tapping its second row.
        dropDown.performClick();
        // The row of the open list that is tapped selects its option.
        dropDown.setSelection(1);
        device.settle();
        assertEquals("TX", Device.sent(screen, "state"));
    }

    @Test
    public void datePickerSendsThePickedDay() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"birth_date\", \"type\": \"formTextField\", \"title\": \"Birth date\","
                + " \"params\": \"JalriRaOptionCalendarPicker\"}");
        ((FormFieldView) screen.fieldViews.get("birth_date")).getEditText().performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so 4 is May and the field sends "05/17/1990".
        dialog.updateDate(1990, 4, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals("05/17/1990", Device.sent(screen, "birth_date"));
    }

    @Test
    public void timePickerSendsThePickedTime() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"call_time\", \"type\": \"formTextField\", \"title\": \"Call me at\","
                + " \"params\": \"JalriRaOptionTimePicker\"}");
        ((FormFieldView) screen.fieldViews.get("call_time")).getEditText().performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 13:05 on the 24-hour clock is sent as "1:05 PM".
        dialog.updateTime(13, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals("1:05 PM", Device.sent(screen, "call_time"));
    }

    @Test
    public void optionListSendsEveryPickedValue() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"conditions\", \"type\": \"formOptionList\", \"title\": \"Conditions\","
                + " \"params\": \"JalriRaOptionMultipleSelection\", \"options\": [{\"text\": \"Asthma\", \"value\": \"A\"},"
                + " {\"text\": \"Diabetes\", \"value\": \"D\"}, {\"text\": \"Gout\", \"value\": \"G\"}]}");
        device.tap("Asthma");
        device.tap("Gout");
        // The values come in option order, "A" then "G"; untapped Diabetes is left out.
        assertEquals(Arrays.asList("A", "G"), Device.sent(screen, "conditions"));
    }

    @Test
    public void checkboxGroupSendsEachOptionAsYesOrNo() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"symptoms\", \"type\": \"formCheckboxContainer\", \"title\": \"Symptoms\","
                + " \"options\": [{\"name\": \"fever\", \"text\": \"Fever\"}, {\"name\": \"cough\", \"text\": \"Cough\"}]}");
        // Each option is sent under its own name, not the group's name.
        device.tap("Cough");
        assertEquals("Y", Device.sent(screen, "cough"));
        // An untapped option sends "N".
        assertEquals("N", Device.sent(screen, "fever"));
    }

    @Test
    public void multiEntryFieldSendsEveryEntryAdded() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"allergy_ids\", \"type\": \"cellWithCheckMultiple\", \"title\": \"Allergies\","
                + " \"placeholder\": \"Allergy\", \"options\": [{\"name\": \"Y\", \"text\": \"Yes\", \"value\": \"1\"},"
                + " {\"name\": \"N\", \"text\": \"\", \"value\": \"0\"}]}");
        // Checking the cell opens the entry rows; settle lets them be added before typing.
        screen.fieldViews.get("allergy_ids").findViewById(ItemIds.checkbox).performClick();
        device.settle();
        device.type(1, "Peanuts");
        // "Add new" adds a second row, which becomes text field 2.
        device.tap("Add new");
        device.type(2, "Penicillin");
        // The entries are joined with "|" and sent under the key "allergys", not under the field's
        // name.
        assertEquals("Peanuts|Penicillin", Device.sent(screen, "allergys"));
    }

    @Test
    public void suggestionChipSendsTheValueOfTheTappedChip() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"visit_reason\", \"type\": \"suggestionChips\", \"params\":"
                + " \"JalriRaOptionSelectSingleSuggestionChip\", \"data\": {\"options\": ["
                + " {\"title\": \"Cold\", \"optionValue\": \"cold\", \"action\": {\"type\": \"chip\","
                + " \"preNavigation\": \"TDActionNavHighlightSuggestionChip\"}},"
                + " {\"title\": \"Rash\", \"optionValue\": \"rash\", \"action\": {\"type\": \"chip\","
                + " \"preNavigation\": \"TDActionNavHighlightSuggestionChip\"}}]}}");
        device.tap("Cold");
        // With single selection, tapping Rash after Cold replaces Cold.
        device.tap("Rash");
        assertEquals("rash", Device.sent(screen, "visit_reason"));
    }

    @Test
    public void tappedLinkSendsTheScreenWithItsAction() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"terms\", \"type\": \"formLink\", \"title\": \"Read the terms\", \"action\":"
                + " {\"type\": \"url\", \"value\": \"/screens/terms\", \"method\": \"GET\"}}");
        // The old formParams object is kept so its identity can be compared.
        Object before = screen.formParams;
        device.tap("Read the terms");
        // The tap must put a new formParams object on the screen, not just update the old one.
        assertNotSame(before, screen.formParams);
    }

    @Test
    public void tabBarSendsTheTappedTab() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"period\", \"type\": \"tabBar\", \"options\":"
                + " [{\"text\": \"Upcoming\", \"value\": \"next\"}, {\"text\": \"Past\", \"value\": \"past\"}]}");
        device.tap("Past");
        assertEquals("past", Device.sent(screen, "period"));
    }

    @Test
    public void calendarSlotsSendThePickedDayAndSlot() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"visit_slot\", \"type\": \"formCalendarPickerSlots\", \"data\":"
                + " {\"start_date\": \"2027-03-01T00:00:00+00:00\", \"end_date\": \"2027-03-31T00:00:00+00:00\","
                + " \"time_slots\": [{\"date\": \"2027-03-10\", \"times\": [\"2027-03-10T09:00:00+0000\","
                + " \"2027-03-10T15:00:00+0000\"]}]}}");
        // Taps day 10 of the March 2027 calendar set by start_date and end_date.
        device.tap("10");
        device.tap("3:00 PM");
        // The slot sends its own time string unchanged, including its +0000 offset.
        assertEquals("2027-03-10T15:00:00+0000", Device.sent(screen, "visit_slot"));
    }

    @Test
    public void calendarPickerSendsThePickedDayAndTimeUnderItsSelectionsName() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"callback\", \"type\": \"formCalendarPicker\", \"data\":"
                + " {\"start_date\": \"2027-03-01T00:00:00+00:00\", \"end_date\": \"2027-03-31T00:00:00+00:00\","
                + " \"min_hour\": 9, \"max_hour\": 11, \"minute_increment\": 30,"
                + " \"selections\": [{\"placeholder\": \"Call back\", \"name\": \"callback_at\"}]}}");
        // The hours run from min_hour 9 to max_hour 11 in 30-minute steps, so 10:30 AM is one of
        // the offered times.
        device.tap("10");
        device.tap("10:30 AM");
        // The value goes out under the name of selections[0], "callback_at", not under the field's
        // name "callback".
        assertEquals("2027-03-10T10:30:00Z", Device.sent(screen, "callback_at"));
    }

    @Test
    public void tappedMenuCellOpensTheScreenOfItsAction() throws Exception {
        device.showFields("{\"name\": \"sign_in\", \"type\": \"menuButton\", \"title\": \"Sign in\", \"action\":"
                + " {\"type\": \"screen\", \"value\": \"AuthorizationLogin\"}}");
        device.tap("Sign in");
        assertEquals("AuthorizationLogin", device.topScreen());
    }

    /**
     * A photo picked in the gallery opens in the photo modal; confirmed there, it is uploaded to the
     * server, and the field shows it and sends it under the uuid that the server answered.
     */
    @Test
    public void photoPickerUploadsThePickedPhotoAndSendsItsUuid() throws Exception {
        MainActivity activity = device.activity();
        // The upload posts to the server, so this test logs in first, unlike the rest of this
        // class.
        device.logIn("jdoe", "Sunny-Day-42");
        // The grant covers the camera and storage permissions the picker may ask for.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Adds a ConsultationPhotoModal screen whose "Add photo" button posts to /photo_uploads,
        // so the modal opened after the pick has a button to confirm it.
        SdkTracker.screenManager.screenOptions.add(ScreenParser.parseScreen(new JSONObject("{\"name\":"
                + " \"ConsultationPhotoModal\", \"fields\": [{\"name\": \"addToConsultButton\","
                + " \"type\": \"callToActionButton\", \"title\": \"Add photo\", \"action\": {\"type\": \"url\","
                + " \"value\": \"/photo_uploads\", \"method\": \"POST\"}}]}"), null, 1));
        BaseScreen screen = device.showFields("{\"name\": \"photos\", \"type\": \"photoPicker\", \"title\": \"Photos\"}");
        // The field's second child holds the rows, and the first row's first child is the picker
        // image.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.fieldViews.get("photos")).getChildAt(1);
        ImageView picker = (ImageView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        picker.performClick();
        // settle lets the pick flow start before a gallery photo is chosen.
        device.settle();
        Uri picked = device.pickGalleryPhoto();
        // The picked photo must reach the modal that is now open.
        assertEquals(picked, ((PhotoUploadScreen) activity.navigationController.modalScreen).photo.uri);
        device.tap("Add photo");
        // Once confirmed, the picker shows the photo as a bitmap.
        assertTrue(picker.getDrawable() instanceof BitmapDrawable);
        HashMap<String, Object> photo = new HashMap<>();
        photo.put("uuid", "1");
        photo.put("description", "");
        photo.put("uri", picked);
        // The field sends a list with one map: uuid "1" as answered by the server, an empty
        // description, and the picked uri.
        assertEquals(Collections.singletonList(photo), Device.sent(screen, "photos"));
    }

    @Test
    public void timeWheelsSendTheirTimeOfTodayInUtc() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"reminder_at\", \"type\": \"timePicker\"}");
        // The three wheels are the cell's children 0, 1 and 2.
        ViewGroup wheels = (ViewGroup) screen.fieldViews.get("reminder_at");
        // The hour, minute and AM/PM wheels come to rest on these rows.
        ((WheelPicker) wheels.getChildAt(0)).setValue("3");
        ((WheelPicker) wheels.getChildAt(1)).setValue("45");
        ((WheelPicker) wheels.getChildAt(2)).setValue("PM");
        // 3:45 PM is 15:45 today in the device's zone, converted to UTC; for example, at UTC+2
        // that gives 13:45 Z. The expected text is worked out the same way, so the check holds in
        // any zone.
        String expected = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
                .format(LocalDate.now().atTime(15, 45).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC));
        assertEquals(expected, Device.sent(screen, "reminder_at"));
    }

    @Test
    public void checkCellWithOptionsSendsTheOptionPickedInItsDialog() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"relative_ids\", \"type\": \"cellWithCheck\", \"title\": \"Asthma\","
                + " \"params\": \"JalriRaOptionIncludesOptions\", \"placeholder\": \"Who has %@?\", \"options\":"
                + " [{\"name\": \"M\", \"text\": \"Mother\", \"value\": \"3\"}, {\"name\": \"F\", \"text\": \"Father\","
                + " \"value\": \"7\"}, {\"name\": \"N\", \"text\": \"\", \"value\": \"0\"}]}");
        // Checking the cell opens a dialog that lists the options' texts.
        screen.fieldViews.get("relative_ids").findViewById(ItemIds.checkbox).performClick();
        device.settle();
        device.tap("Father");
        // Picking "Father" sends its value "7" under the key "relatives".
        assertEquals("7", Device.sent(screen, "relatives"));
    }

    @Test
    public void checkCellWithOptionsSendsAOneEntryListAsItsEntry() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"relative_ids\", \"type\": \"cellWithCheck\", \"title\": \"Asthma\","
                + " \"params\": \"JalriRaOptionIncludesOptions\", \"placeholder\": \"Who has %@?\", \"options\":"
                + " [{\"name\": \"M\", \"text\": \"Mother\", \"value\": \"[3]\"}, {\"name\": \"N\", \"text\": \"\", \"value\": \"0\"}]}");
        screen.fieldViews.get("relative_ids").findViewById(ItemIds.checkbox).performClick();
        device.settle();
        device.tap("Mother");
        // The value "[3]" is sent as a one-element list holding "3", not as the string itself.
        assertEquals(Collections.singletonList("3"), Device.sent(screen, "relatives"));
    }

    @Test
    public void anAgreementToReadRunsItsActionOnceWhateverItsLinks() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"consent\", \"type\": \"formCheckboxContainer\", \"params\":"
                + " \"JalriRaOptionIsAgreement|JalriRaOptionReadRequired\", \"action\": {\"type\": \"pushAlert\","
                + " \"value\": \"/screens/terms\"}, \"options\": [{\"name\": \"agree\", \"text\": \"I accept the Terms and the Privacy policy\","
                + " \"links\": [{\"string\": \"Terms\", \"url\": \"/terms\"}, {\"string\": \"Privacy policy\", \"url\": \"/privacy\"}]}]}");
        // Dialogs shown earlier in the test are counted first, so only the dialogs the click adds
        // are measured.
        int shown = ShadowDialog.getShownDialogs().size();
        ((CheckboxFieldGroupView) screen.fieldViews.get("consent")).checkboxes.get("agree").getChildAt(0).performClick();
        // Exactly one more dialog appears, so the pushAlert action ran once, not once for each of
        // the two links.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
