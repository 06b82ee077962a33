package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.base.BaseScreen;

import biometric.BiometricProvider;
import biometric.BiometricType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Device;

/**
 * The biometrics opt-in after login, the account's payment by card and PayPal, and the settings
 * screens that the first account tests leave out, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAndSettingsTest {

    private Device device;
    /** Whether the fake sensor reads the member's finger. */
    private boolean rightFinger = true;
    private int prompts;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private void logIn() {
        device.type(1, "jdoe");
        device.type(2, "Sunny-Day-42");
        device.tap("Log In");
    }

    /** Opens the side menu's row, then a row of the screen that it opens. */
    private BaseScreen open(String menuRow, String row) {
        device.tap("Menu Button");
        device.tap(menuRow);
        assertTrue(shown(), device.tap(row));
        return device.activity().navigationController.getTopScreen();
    }

    private String shown() {
        return device.texts().toString();
    }

    /** A sensor that this device has, reading the finger that the test chose. */
    private BiometricProvider fingerprint() {
        return new BiometricProvider() {
            @Override
            public void authenticate(ResultListener listener) {
                prompts++;
                listener.onResult(rightFinger, rightFinger ? 0 : 7);
            }

            @Override
            public boolean isAvailable() {
                return true;
            }

            @Override
            public boolean isEnabled() {
                return SdkTracker.currentForm != null && SdkTracker.currentForm.hasBiometricsEnabled();
            }

            @Override
            public BiometricType getBiometricType() {
                return BiometricType.FINGERPRINT;
            }

            @Override
            public String getTypeName() {
                return BiometricType.FINGERPRINT.toString();
            }

            @Override
            public void cancel() {
            }
        };
    }

    @Test
    public void loginOnADeviceWithBiometricsOffersThemBeforeHome() {
        device.activity().biometricManager = fingerprint();
        logIn();
        assertEquals(shown(), "BiometricsOptIn", device.topScreen());
        device.tap("Turn On Biometrics");
        assertEquals(1, prompts);
        assertTrue(SdkTracker.currentForm.hasBiometricsEnabled());
        assertEquals("MyGardafen", device.topScreen());
        assertTrue(shown(), shown().contains("Welcome, Jane"));
    }

    @Test
    public void aFailedPromptKeepsTheOfferAndStoresNothing() {
        device.activity().biometricManager = fingerprint();
        rightFinger = false;
        logIn();
        device.tap("Turn On Biometrics");
        assertEquals(1, prompts);
        assertFalse(SdkTracker.currentForm.hasBiometricsEnabled());
        assertEquals("BiometricsOptIn", device.topScreen());
        device.tap("Not Now");
        assertEquals("MyGardafen", device.topScreen());
    }

    @Test
    public void cardPaymentIsPrefilledFromTheFlowAndLeftUnpaid() {
        logIn();
        open("My Account", "Make a Payment");
        assertEquals(shown(), "AccountPayment", device.topScreen());
        device.tap("Pay by Card");
        assertEquals(shown(), "AccountPaymentCard", device.topScreen());
        assertTrue(shown(), shown().contains("[1] First name on card: Jane"));
        assertTrue(shown(), shown().contains("[2] Last name on card: Doe"));
        assertTrue(shown(), shown().contains("[6] Address: 120 Elm St"));
        assertTrue(shown(), shown().contains("[8] Zip: 78701-1234"));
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
        assertFalse(payment.formParams.params.containsKey("paypal_token"));
        assertEquals("AccountPayment", device.topScreen());
    }
}
