package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Device;

/**
 * Deep links, through MainActivity against the API server stand-in: a link opens its server path
 * when the screen it waits for shows, or at once for the paths that never wait.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("gardafen://open?" + query));
    }

    private void logIn() {
        device.logIn("jdoe", "Sunny-Day-42");
    }

    @Test
    public void linkReceivedLoggedOutOpensAfterLogin() {
        device.create();
        // The intent is set between create and show, so the activity meets the link while no
        // member is logged in.
        device.activity().setIntent(link("mobile_url=/screens/show/RecordsLanding&mobile_launch_screen_name=MyGardafen"));
        device.show().settle();
        assertEquals("AuthorizationLogin", device.topScreen());
        logIn();
        assertEquals("RecordsLanding", device.topScreen());
    }

    @Test
    public void linkWaitsForTheDefaultScreenUnlessItsPathNeverWaits() {
        device.start();
        logIn();
        device.tap("Menu Button");
        device.tap("My Account");
        device.activity().onNewIntent(link("mobile_url=/screens/show/HelpLanding"));
        device.settle();
        // HelpLanding is held back while AccountLanding is on top, and only appears once back
        // returns to the screen it waits for.
        assertEquals("AccountLanding", device.topScreen());
        device.back();
        assertEquals("HelpLanding", device.topScreen());

        device.activity().onNewIntent(link("mobile_url=/screens/welcome_page"));
        device.settle();
        // The welcome_page path is taken at once rather than held, and the error text names the
        // path that failed.
        assertTrue(device.texts().toString(), device.texts().contains("No such path: /screens/welcome_page"));
    }
}
