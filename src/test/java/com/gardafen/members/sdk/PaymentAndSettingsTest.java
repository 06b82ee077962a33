/*
 * Covers the account's two payment options, the topic picker in the message room, thermometer
 * readings that arrive by broadcast from another app, and the rate-the-app flow. Each test first
 * logs in as the first account through the Device helper. open walks from the side menu to a row
 * on the next screen. shown() joins every visible text into one string, which is passed as the
 * failure message so a failing check prints what was on screen.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import app.base.BaseScreen;
import app.screens2.MessageRoomScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Device;

/**
 * The account's payment by card and PayPal, and the settings screens that the first account tests
 * leave out, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAndSettingsTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private void logIn() {
        device.logIn("jdoe", "Sunny-Day-42");
    }

    /** Opens the side menu's row, then a row of the screen that it opens. */
    private BaseScreen open(String menuRow, String row) {
        device.tap("Menu Button");
        device.tap(menuRow);
        // tap reports whether a matching row was tapped. Asserting it makes a missing row fail
        // here with the screen's texts, rather than later on the wrong screen.
        assertTrue(shown(), device.tap(row));
        return device.activity().navigationController.getTopScreen();
    }

    private String shown() {
        return device.texts().toString();
    }

    @Test
    public void cardPaymentIsPrefilledFromTheFlowAndLeftUnpaid() {
        logIn();
        open("My Account", "Make a Payment");
        assertEquals(shown(), "AccountPayment", device.topScreen());
        device.tap("Pay by Card");
        assertEquals(shown(), "AccountPaymentCard", device.topScreen());
        // Each text reads as a position, a label and a value, and the label shows as null here.
        // These checks show the name and address were filled in before any typing.
        assertTrue(shown(), shown().contains("[1] null: Jane"));
        assertTrue(shown(), shown().contains("[2] null: Doe"));
        assertTrue(shown(), shown().contains("[6] null: 120 Elm St"));
        assertTrue(shown(), shown().contains("[8] null: 78701-1234"));
        // Only the card number, month and year are typed, and the pay button's label carries the
        // amount due.
        device.type(3, "4111222233334444");
        device.type(4, "12");
        device.type(5, "2030");
        device.tap("Pay $1,234.50 USD");
        assertTrue(shown(), shown().contains("The card was not charged. No payment was taken."));
    }

    @Test
    public void payPalSendsTheAmountAndShowsTheRefusal() {
        logIn();
        BaseScreen payment = open("My Account", "Make a Payment");
        device.tap("Pay with PayPal");
        assertTrue(shown(), shown().contains("PayPal did not accept the payment. No payment was taken."));
        // After the refusal, the screen's form params hold no payment token and the payment screen
        // stays on top.
        assertFalse(payment.formParams.params.containsKey("paypal_token"));
        assertEquals("AccountPayment", device.topScreen());
    }

    @Test
    public void aCategoryPickedFromTheMessageRoomGoesWithItsMessages() throws Exception {
        logIn();
        device.tap("Open Messages");
        device.tap("Message Your Care Team");
        MessageRoomScreen room = (MessageRoomScreen) device.activity().navigationController.getTopScreen();
        device.tap("Choose a Topic");
        // The confirm button belongs to the modal screen the topic picker opens, not to the room,
        // and it stays disabled until a topic is picked.
        View confirm = device.activity().navigationController.modalScreen.fieldViews.get("confirm_button");
        assertFalse(confirm.isEnabled());
        device.tap("Billing");
        assertTrue(confirm.isEnabled());
        device.tap("Confirm");
        // The picked topic becomes the "category" parameter of the room's message refresh.
        assertEquals("Billing", room.getMessagingRefreshUrlParams().get("category"));
        assertEquals("MessageRoom", device.topScreen());
    }

    @Test
    public void kinsaReadingsArriveByTheKinsaAppsBroadcast() {
        logIn();
        open("Settings", "Kinsa Thermometer");
        assertTrue(shown(), shown().contains("Take your temperature with the Kinsa app, then bring the readings here."));
        assertFalse(shown(), shown().contains("Delete Kinsa Data"));
        device.tap("Get Kinsa Data");
        // The row launches the other app with a GET_DATA intent whose "action" extra names the
        // broadcast action to reply on, so the test sends that broadcast itself.
        Intent launch = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals("com.kinsa.android.intent.action.GET_DATA", launch.getAction());
        String reply = launch.getStringExtra("action");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(reply).putExtra("data",
                "{\"entries\": [{\"degreesCelsius\": 37.0, \"timestamp\": \"2026-03-02T15:30:00Z\"}]}"));
        device.settle();
        // One reading of 37.0 °C shows as 98.6, since 37 × 9 / 5 + 32 = 98.6. Once readings exist,
        // the delete row takes the place of the instructions.
        assertTrue(shown(), shown().contains("98.6"));
        assertTrue(shown(), shown().contains("Delete Kinsa Data"));
        assertFalse(shown(), shown().contains("Take your temperature with the Kinsa app, then bring the readings here."));

        // An empty entries list counts as a failed load: an error dialog shows, and after OK the
        // instructions return.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(reply).putExtra("data", "{\"entries\": []}"));
        device.settle();
        assertTrue(shown(), shown().contains("Error : Unable to load Kinsa data"));
        device.tap("OK");
        assertTrue(shown(), shown().contains("Take your temperature with the Kinsa app, then bring the readings here."));
    }

    @Test
    public void rateTheAppLeadsToQuestionsOrFeedback() {
        logIn();
        device.tap("Menu Button");
        device.tap("Settings");
        device.tap("Rate the App");
        device.tap("I have questions");
        assertEquals(shown(), "SettingsRateQuestions", device.topScreen());
        assertTrue(shown(), device.tap("Write to Us"));
        assertTrue(shown(), shown().contains("Using the app"));
        // The two back() calls lead back to the screen that has the "Rate the App" row.
        device.back();
        device.back();
        device.tap("Rate the App");
        device.tap("Not really");
        assertEquals(shown(), "SettingsRateNotReally", device.topScreen());
        device.type(1, "Bigger buttons, please");
        device.tap("Send Feedback");
        // Sending feedback returns to the settings landing screen.
        assertEquals(shown(), "SettingsLanding", device.topScreen());
    }
}
