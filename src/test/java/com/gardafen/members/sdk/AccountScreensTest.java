/*
 * Drives the account screens on a simulated device. Each test starts a new device, logs in, opens
 * the side menu's account row and then one of the rows on the screen it opens; teardown stops the
 * device. Fields are read through their numbered text lines and typed into by number. Device.sent
 * reads the value a screen holds for a key. This lets the tests check both the values a form
 * carries and what shows after saving and coming back.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.base.BaseScreen;

import com.gardafen.members.sdk.views.SwitchFieldView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Device;

/**
 * The account screens, reached from the side menu's "My Account" row against the API server
 * stand-in: what a member saves shows on the next visit.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        // start() returns the device itself, so starting and assigning happen in one step; every
        // test then begins logged in.
        device = new Device().start();
        device.logIn("jdoe", "Sunny-Day-42");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** Opens the side menu's row, then a row of the screen that it opens. */
    private BaseScreen open(String menuRow, String row) {
        // The menu button opens the side menu, whose row is tapped next.
        device.tap("Menu Button");
        device.tap(menuRow);
        // A null row stops on the screen that the menu row opens. A tap that finds nothing fails
        // the test, with the texts shown as the message.
        if (row != null) {
            assertTrue(device.texts().toString(), device.tap(row));
        }
        // Returns the navigation controller's top screen, whichever screen the taps ended on.
        return device.activity().navigationController.getTopScreen();
    }

    private String shown() {
        return device.texts().toString();
    }

    /** What the n-th field (from 1) shows. */
    private String field(int n) {
        // Field lines are taken to start with the number in brackets and a space, as in "[3] ".
        // The value is whatever follows the first colon and space. When no line matches, the
        // method returns null, which is not the same as the empty string of an empty field.
        for (String line : device.texts()) {
            if (line.startsWith("[" + n + "] ")) {
                return line.substring(line.indexOf(": ") + 2);
            }
        }
        return null;
    }

    @Test
    public void savedProfileShowsOnTheNextVisit() {
        BaseScreen profile = open("My Account", "Profile");
        assertEquals("AccountProfile", device.topScreen());
        assertEquals("Jane", field(1));
        device.type(1, "Janet");
        // A formatted phone fills the nested area-code key for the first phone. The reload below
        // shows the field keeping only the ten digits.
        device.type(4, "(512) 555-0177");
        assertEquals("512", Device.sent(profile, "phone_faxes.1.area_code"));
        // The checkbox is tapped by its label, and ticking it gives the screen a
        // hearing_impaired_orig value.
        assertTrue(shown(), device.tap("I am hearing impaired"));
        assertTrue(Device.sent(profile, "hearing_impaired_orig") != null);
        // Saving returns to the account landing, which now shows the new full name.
        device.tap("Save Profile");
        assertEquals("AccountLanding", device.topScreen());
        assertTrue(shown(), device.texts().contains("Janet Doe"));
        device.tap("Profile");
        assertEquals("Janet", field(1));
        assertEquals("5125550177", field(4));
        // After the reload, the texts must also hold the "[x] " entry, next to the saved name and
        // the digits-only phone.
        assertTrue(shown(), device.texts().contains("[x] "));
        // Two backs leave the profile and the landing, so the menu row opens a new landing, which
        // must still show the saved name.
        device.back();
        device.back();
        open("My Account", null);
        assertTrue(shown(), device.texts().contains("Janet Doe"));
    }

    @Test
    public void passwordAndSecurityAnswerEachSendTheirOwnFields() {
        // The security screen holds two forms, and each save sends only its own fields, as the
        // form parameter checks after each save show.
        BaseScreen security = open("My Account", "Password & Security Question");
        assertTrue(shown(), shown().contains("What was the name of your first pet?"));
        device.tap("Change Password");
        assertEquals("AccountSecurity", device.topScreen());
        device.type(4, "Rex");
        device.tap("Save Answer");
        assertEquals("AccountLanding", device.topScreen());
        // The answer save carries the user name but no old password.
        assertEquals("jdoe", security.formParams.params.get("user_nm"));
        assertNull(security.formParams.params.get("old_password"));

        security = open("My Account", "Password & Security Question");
        // A wrong current password with matching new ones shows an error message. Back closes it
        // and leaves the security screen on top, so the current password can be typed again.
        device.type(1, "Not-My-Password");
        device.type(2, "Rainy-Day-43");
        device.type(3, "Rainy-Day-43");
        device.tap("Change Password");
        assertTrue(shown(), device.texts().contains("The current password is not right."));
        device.back();
        assertEquals("AccountSecurity", device.topScreen());
        device.type(1, "Sunny-Day-42");
        device.tap("Change Password");
        assertEquals("AccountLanding", device.topScreen());
        // The password save carries the new password and no user name, the reverse of the answer
        // save.
        assertEquals("Rainy-Day-43", security.formParams.params.get("password"));
        assertNull(security.formParams.params.get("user_nm"));

        // After a restart the old password no longer gets past the login screen; back leaves it,
        // and the new password reaches home.
        device.restart();
        device.logIn("jdoe", "Sunny-Day-42");
        assertEquals("AuthorizationLogin", device.topScreen());
        device.back();
        device.logIn("jdoe", "Rainy-Day-43");
        assertEquals("MyGardafen", device.topScreen());
    }

    @Test
    public void emergencyContactSplitsItsPhoneAndShowsOnTheNextVisit() {
        BaseScreen contact = open("My Account", "Emergency Contact");
        // The stored contact phone shows as its ten digits, with no formatting.
        assertEquals("5125550123", field(4));
        device.type(4, "(555) 123-4567");
        // A ten-digit number is split into a three-digit area_code and a seven-digit phone_number;
        // the seven-digit number typed next sets no area code at all.
        assertEquals("555", Device.sent(contact, "area_code"));
        assertEquals("1234567", Device.sent(contact, "phone_number"));
        device.type(4, "555-1234");
        assertNull(Device.sent(contact, "area_code"));
        // The full number is typed again before saving, so the saved phone has its area code.
        device.type(4, "(555) 123-4567");
        device.tap("Save Contact");
        assertEquals("AccountLanding", device.topScreen());
        device.tap("Emergency Contact");
        assertEquals("5551234567", field(4));
    }

    @Test
    public void contactPreferencesKeepTheSwitches() {
        BaseScreen preferences = open("My Account", "Contact Preferences");
        // The switch is found by field name among the screen's field views and clicked directly
        // instead of being tapped by a label.
        SwitchFieldView sms = (SwitchFieldView) preferences.fieldViews.get("contact_sms");
        assertFalse(sms.isSwitchOn());
        sms.performClick();
        device.tap("Save Preferences");
        assertEquals("AccountLanding", device.topScreen());
        device.tap("Contact Preferences");
        // The top screen is read again after reopening, since the earlier reference is the screen
        // that was saved. Email is expected on as well, though only SMS was changed.
        preferences = device.activity().navigationController.getTopScreen();
        assertTrue(((SwitchFieldView) preferences.fieldViews.get("contact_sms")).isSwitchOn());
        assertTrue(((SwitchFieldView) preferences.fieldViews.get("contact_email")).isSwitchOn());
    }

    @Test
    public void invoicesListTheMembersInvoices() {
        open("My Account", "Invoices");
        assertEquals("AccountInvoices", device.topScreen());
        assertTrue(shown(), shown().contains("Video visit"));
        assertTrue(shown(), shown().contains("Prescription refill consult"));
    }

    @Test
    public void billingCardIsDrawnAndSavedCardShowsOnTheNextVisit() {
        open("My Account", "Billing");
        assertTrue(shown(), shown().contains("Card number"));
        // The card number field starts empty, so field returns an empty string here rather than
        // null.
        assertEquals("", field(3));
        device.type(1, "Jane");
        device.type(2, "Doe");
        // Saving without a card number keeps the billing screen on top and shows a missing-field
        // message.
        device.tap("Save Card");
        assertEquals("AccountBilling", device.topScreen());
        assertTrue(shown(), device.texts().contains("Card number field is missing"));
        device.type(3, "4111111111111111");
        device.type(4, "12");
        // Field 7 is left empty, and the save below still succeeds.
        device.type(5, "2030");
        device.type(6, "120 Elm St");
        device.type(8, "Austin");
        device.type(9, "TX");
        device.type(10, "78701");
        device.tap("Save Card");
        assertEquals("AccountLanding", device.topScreen());
        device.tap("Billing");
        // Reopened, the card shows only its last four digits, behind twelve asterisks.
        assertEquals("************1111", field(3));
    }

    @Test
    public void authorizedConsentersAreListedEditedAndAdded() {
        open("My Account", "Authorized Consenters");
        assertTrue(shown(), shown().contains("Mary Doe"));
        device.tap("Mary Doe");
        assertEquals("AccountAuthorizedConsenterEdit", device.topScreen());
        BaseScreen edit = device.activity().navigationController.getTopScreen();
        assertEquals("5125550111", field(3));
        device.type(1, "Maria");
        device.type(3, "(512) 555-0999");
        // The edit screen carries the consenter's id along with the area code split from the typed
        // phone.
        assertEquals("1", Device.sent(edit, "non_member_id"));
        assertEquals("512", Device.sent(edit, "area_code"));
        device.tap("Save Consenter");
        assertEquals("AccountAuthorizedConsenters", device.topScreen());
        // The list shows the new name and the digits-only phone, and the old name is gone.
        assertTrue(shown(), device.texts().containsAll(Arrays.asList("Maria Doe", "5125550999")));
        assertFalse(shown(), device.texts().contains("Mary Doe"));

        device.tap("Add an authorized consenter");
        assertTrue(device.activity().navigationController.hasModal());
        device.type(1, "Sam");
        device.type(2, "Roe");
        // The leading country code is dropped, so the list shows just ten digits.
        device.type(3, "+1 (555) 123-4567");
        device.tap("Add Consenter");
        // Saving closes the add modal, and the list shows both consenters.
        assertFalse(device.activity().navigationController.hasModal());
        assertTrue(shown(), device.texts().containsAll(Arrays.asList("Maria Doe", "Sam Roe", "5551234567")));
        // Saving from the modal updates the list screen already on the stack instead of pushing a
        // second copy.
        assertEquals(1, device.activity().navigationController.screenStack.stream()
                .filter(screen -> screen.screenData.name.equals("AccountAuthorizedConsenters")).count());
    }
}
