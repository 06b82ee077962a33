/*
 * Drives a started Device through MainActivity after login: the tests tap by label, then check the
 * top screen's name, the nav bar title, the drawer state, the loading overlay and the visible
 * texts. setUp starts the Device and then logs in before every test, and tearDown stops it after
 * every test. Some tests reach past the UI into SdkTracker.screenManager and compare its stored
 * Screen objects with the copies that are shown. The last tests build fields with
 * device.showFields and check what each action type does: start an intent, show an alert, push a
 * screen or open a modal.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import app.base.BaseScreen;
import app.res.DrawableIds;
import app.res.R;
import app.ui.SideMenuController;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.CtaFieldView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import start.Device;

/**
 * Moving between screens after login, through MainActivity against the API server stand-in: the
 * side menu, home's cards, answers and the action types that screens run.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Each test gets its own Device from setUp; none is shared between tests.
     */
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
        // logIn runs on a Device that is already started, so every test begins on the screen that
        // login leaves shown. The first test calls that screen MyGardafen, titled Home.
        device.logIn("jdoe", "Sunny-Day-42");
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so the Device is stopped whatever the outcome.
        device.stop();
    }

    private boolean loadingShown() {
        // Only exactly VISIBLE counts as shown; both GONE and INVISIBLE read as hidden.
        return device.activity().findViewById(R.id.loading_overlay).getVisibility() == View.VISIBLE;
    }

    /** The title that the nav bar shows; null when it shows none. */
    private String barTitle() {
        TextView title = device.activity().navigationController.titleView;
        // isShown is false when the view or any ancestor is not visible, so a title inside a
        // hidden bar gives null rather than its stale text.
        return title.isShown() ? title.getText().toString() : null;
    }

    @Test
    public void menuOpensFromHomeAndARowOpensItsScreen() {
        // The row label must be absent before the drawer opens, so the later contains check proves
        // the drawer put it on screen.
        assertFalse(device.texts().contains("My Account"));
        assertTrue(device.tap("Menu Button"));
        assertTrue(device.activity().menuDrawer.isOpen());
        // The message argument prints every visible text if the assertion fails.
        assertTrue(device.texts().toString(), device.texts().contains("My Account"));
        // One tap on a row must both push its screen and close the drawer, as the next three
        // checks show.
        device.tap("My Account");
        assertEquals("AccountLanding", device.topScreen());
        assertEquals("My Account", barTitle());
        assertFalse(device.activity().menuDrawer.isOpen());
        assertTrue(device.texts().toString(), device.texts().contains("Jane Doe"));
        // Back pops AccountLanding and returns to the screen under it.
        device.back();
        assertEquals("MyGardafen", device.topScreen());
        assertEquals("Home", barTitle());

        // A list names its own title; the next screen shows its own again.
        device.tap("Menu Button");
        device.tap("My Pharmacies");
        // The row says My Pharmacies but the bar reads Your pharmacies, so the list sets its own
        // title rather than the row's label.
        assertEquals("Your pharmacies", barTitle());
        // Opening Settings from that list must replace the list's title with Settings' own, not
        // keep Your pharmacies.
        device.tap("Menu Button");
        device.tap("Settings");
        assertEquals("Settings", barTitle());
    }

    @Test
    public void aShownScreensCopyKeepsTheRequestMethodOfItsActions() {
        // Messages opens a copy of its stored screen, whose Message Center button asks with GET.
        device.tap("Open Messages");
        // getTopScreen().screenData is the Screen of the copy on display, not the one stored in
        // the screen manager.
        Screen messages = device.activity().navigationController.getTopScreen().screenData;
        assertEquals("GET", FormField.getFieldByName(messages.fields, "inboxButton").action.method);
    }

    @Test
    public void theMenuOpenedWhileClosingStaysOpenAndSkipsTheCloseCallback() {
        // The drawer is captured once so the close, open and state checks below all act on the
        // same controller.
        SideMenuController menu = device.activity().menuDrawer;
        device.tap("Menu Button");
        // Idling the main looper 500 ms lets the opening animation end, so close starts from a
        // fully open drawer; this assumes the animation is shorter than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A one-element array lets the lambda set a flag, because a lambda may capture only
        // effectively final locals.
        boolean[] closedRan = {false};
        menu.close(() -> closedRan[0] = true);
        // Close must still be animating, so open at the next line interrupts it instead of
        // starting a new open after it ends.
        assertTrue(menu.isAnimating());
        menu.open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(menu.isOpen());
        // The close callback must not run once an open has interrupted the close.
        assertFalse(closedRan[0]);
    }

    @Test
    public void aScreenOpenedWithDataLeavesTheStoredScreensDataAsItWas() throws Exception {
        String home = device.activity().navigationController.getTopScreen().screenData.identifier;
        Screen stored = SdkTracker.screenManager.findScreen(home);
        // Data is seeded into the stored screen under SCREEN_DATA_KEY so the copy loaded next has
        // something to merge.
        stored.data.put(Screen.SCREEN_DATA_KEY, new JSONObject().put("inbox", "all"));
        // Loads the same identifier with extra data {"thread": "7"} on top of the stored data.
        BaseScreen shown = Screen.loadScreenByIdentifier(device.activity(), home, null, null, new JSONObject().put("thread", "7"));
        JSONObject shownData = (JSONObject) shown.screenData.data.get(Screen.SCREEN_DATA_KEY);
        // Concatenating both keys checks them at once: "all" carried over from the stored data
        // plus "7" from the extra data gives "all7".
        assertEquals("all7", shownData.getString("inbox") + shownData.getString("thread"));
        // The stored object must still lack "thread", so the copy's merged data is a separate
        // JSONObject and not the stored one.
        assertFalse(((JSONObject) stored.data.get(Screen.SCREEN_DATA_KEY)).has("thread"));
    }

    /**
     * NATIVE graphics mode is needed so device.shot() returns real drawn pixels to sample.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeBarAndButtonLabelsReadOnWhatIsBehindThem() {
        Bitmap shot = device.shot();
        // Home's title reads on its bar, and the menu button's icon shows on it.
        TextView title = device.activity().navigationController.titleView;
        Rect at = new Rect();
        title.getGlobalVisibleRect(at);
        // The pixel one step in from the title's top-left corner is taken as the bar colour behind
        // the text; calculateContrast gives a ratio from 1 to 21, and 4.5 is the floor required.
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), shot.getPixel(at.left + 1, at.top + 1)) >= 4.5);
        device.view("Menu Button").getGlobalVisibleRect(at);
        // Counts pixels in the menu button's rect with luminance under 0.2 on ColorUtils' 0 to 1
        // scale; a single dark pixel is enough to pass.
        int dark = 0;
        for (int x = at.left; x < at.right; x++) {
            for (int y = at.top; y < at.bottom; y++) {
                if (ColorUtils.calculateLuminance(shot.getPixel(x, y)) < 0.2) dark++;
            }
        }
        assertTrue(dark > 0);

        // A call-to-action button's label reads on its fill when enabled, pressed and disabled,
        // and the three fills differ; Settings' Demo Mode state (lightGray, as the chevrons) reads
        // on the enabled fill.
        int label = ((CtaFieldView) device.view("Open Messages").getParent()).getLabel().getCurrentTextColor();
        // The background is a state list: setState then getCurrent returns the layer drawn for
        // that state.
        Drawable background = device.activity().getDrawable(DrawableIds.ctaBackground);
        List<Integer> fills = new ArrayList<>();
        // The three state sets are enabled, enabled plus pressed, and disabled; a negated
        // attribute means the state is absent.
        for (int[] state : new int[][]{{android.R.attr.state_enabled}, {android.R.attr.state_enabled,
                android.R.attr.state_pressed}, {-android.R.attr.state_enabled}}) {
            background.setState(state);
            // The cast assumes each state draws a GradientDrawable with a solid colour, which is
            // read from its default colour.
            int fill = ((GradientDrawable) background.getCurrent()).getColor().getDefaultColor();
            assertTrue(ColorUtils.calculateContrast(label, fill) >= 4.5);
            fills.add(fill);
        }
        // A set of size 3 means the three fills are all different.
        assertEquals(3, new HashSet<>(fills).size());
        device.tap("Menu Button");
        device.tap("Settings");
        int demoState = ((TextView) device.view("OFF")).getCurrentTextColor();
        // fills.get(0) is the enabled fill, the first of the three state sets.
        assertTrue(ColorUtils.calculateContrast(demoState, fills.get(0)) >= 4.5);
    }

    @Test
    public void homeCardsOpenTheirScreensByScreenAndByUrlAction() {
        device.tap("Open Messages");
        assertEquals("MessagesLanding", device.topScreen());
        device.back();
        device.tap("Health Records");
        assertEquals("RecordsLanding", device.topScreen());
        assertEquals("Health Records", barTitle());
        // The overlay must be hidden again once the url action has opened its screen.
        assertFalse(loadingShown());
        // SdkTracker.currentScreenName must follow the screen now shown.
        assertEquals("RecordsLanding", SdkTracker.currentScreenName);
        device.tap("Medical History");
        assertEquals("Medical History", barTitle());
        device.back();
        assertEquals("Health Records", barTitle());
    }

    @Test
    public void loadingOverlayClearsAfterAFailureAndSendsTheValuesTypedSince() throws Exception {
        // The Send button's url action goes to a path that the server answers with an error, as
        // the text checked below shows.
        BaseScreen screen = device.showFields("{\"name\": \"note\", \"type\": \"formTextField\", \"title\": \"Note\"},"
                + " {\"name\": \"send\", \"type\": \"callToActionButton\", \"title\": \"Send\", \"action\":"
                + " {\"type\": \"url\", \"value\": \"/no_such_path\", \"preNavigation\": \"TDActionNavShowHUD\"}}");
        // Index 1 is the only text field on this screen.
        device.type(1, "first");
        device.tap("Send");
        // The overlay must clear even though the request failed.
        assertFalse(loadingShown());
        assertTrue(device.texts().toString(), device.texts().contains("No such path: /no_such_path"));
        // Back dismisses the error before the field is typed into again.
        device.back();
        device.type(1, "second");
        device.tap("Send");
        // formParams holds what the latest tap sent, so "second" replaces "first".
        assertEquals("second", screen.formParams.params.get("note"));
    }

    @Test
    public void pullToRefreshDownloadsTheScreensAgain() {
        Screen menu = SdkTracker.screenManager.findScreen("Menu");
        // The Menu screen is removed first, so finding it again proves the refresh downloaded the
        // screens.
        SdkTracker.screenManager.removeScreen(menu);
        assertNull(SdkTracker.screenManager.findScreen("Menu"));
        device.activity().navigationController.getTopScreen().requestRefresh();
        // settle runs pending work until the refresh's download has been applied.
        device.settle();
        assertNotNull(SdkTracker.screenManager.findScreen("Menu"));
    }

    @Test
    public void actionsOfTheirOwnTypeDoTheirThing() throws Exception {
        // The call action starts ACTION_CALL, which needs CALL_PHONE, so the permission is granted
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        device.showFields("{\"name\": \"call\", \"type\": \"callToActionButton\", \"title\": \"Call us\","
                + " \"action\": {\"type\": \"call\", \"value\": \"18005550100\"}},"
                + " {\"name\": \"rate\", \"type\": \"callToActionButton\", \"title\": \"Rate us\","
                + " \"action\": {\"type\": \"gardafenAppStore\", \"value\": \"\"}},"
                + " {\"name\": \"profile\", \"type\": \"callToActionButton\", \"title\": \"Profile\","
                + " \"action\": {\"type\": \"modal_screen\", \"value\": \"AccountLanding\"}},"
                + " {\"name\": \"remove\", \"type\": \"callToActionButton\", \"title\": \"Remove\","
                + " \"action\": {\"type\": \"pushAlert\", \"value\": \"screens/show/HelpLanding\","
                + " \"data\": {\"message_text\": \"Remove this doctor?\"}}}");
        device.tap("Call us");
        // getNextStartedActivity removes and returns the oldest started intent, so each call reads
        // the intent of the tap just before it.
        Intent call = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:18005550100", call.getDataString());
        device.tap("Rate us");
        Intent store = shadowOf(device.activity()).getNextStartedActivity();
        // The store address is built from the app's own package name.
        assertEquals("market://details?id=" + device.activity().getPackageName(), store.getDataString());

        device.tap("Remove");
        // The alert shows the message_text from the action's data.
        assertTrue(device.texts().toString(), device.texts().contains("Remove this doctor?"));
        device.tap("OK");
        // Confirming the alert runs the action's value, which opens HelpLanding.
        assertEquals("HelpLanding", device.topScreen());

        device.back();
        // Two backs return to the shown fields, so the Profile button can be tapped.
        device.back();
        device.tap("Profile");
        // A modal_screen action opens its screen as a modal rather than pushing it.
        assertTrue(device.activity().navigationController.hasModal());
        assertTrue(device.texts().toString(), device.texts().contains("Jane Doe"));
    }
}
