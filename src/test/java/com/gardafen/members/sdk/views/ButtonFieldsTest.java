/*
 * Shows one or a few server fields on a fresh Device with device.showFields and checks what the
 * member gets from them. Buttons, icon buttons, FABs, decorator views and loveApp answers must run
 * their action; the tests then read device.topScreen(). Toggles and answers put a value into the
 * screen's request, which Device.sent reads by field name. Spinner, photo taker and sleep tracker
 * tests check the drawn views: size, position or the drawable resource shown. Every action here is
 * OPEN_SIGN_IN, so reaching AuthorizationLogin shows that the action ran.
 */
package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.base.BaseScreen;
import app.res.DrawableIds;
import app.res.ViewIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Device;

/**
 * The button-like field types of a server's screen and a few that show or take one thing, drawn by
 * the app on the started MainActivity: a tap runs the field's action, a view shows what the field
 * names, a toggle or an answer goes into the screen's request.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonFieldsTest {

    /** An action that opens the sign-in screen. */
    private static final String OPEN_SIGN_IN = "{\"type\": \"screen\", \"value\": \"AuthorizationLogin\"}";

    /**
     * Started fresh in setUp for each test; unlike NavigationTest, nobody logs in.
     */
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
    public void tappedButtonOpensTheScreenOfItsAction() throws Exception {
        device.showFields("{\"name\": \"sign_in\", \"type\": \"button\", \"title\": \"Sign in\", \"action\": " + OPEN_SIGN_IN + "}");
        device.tap("Sign in");
        assertEquals("AuthorizationLogin", device.topScreen());
    }

    @Test
    public void tappedIconButtonOpensTheScreenOfItsAction() throws Exception {
        device.showFields("{\"name\": \"visits\", \"type\": \"iconButton\", \"title\": \"My visits\", \"action\": " + OPEN_SIGN_IN + "}");
        device.tap("My visits");
        assertEquals("AuthorizationLogin", device.topScreen());
    }

    @Test
    public void tappedFloatingButtonOpensTheScreenOfItsAction() throws Exception {
        // A FAB field nests its own spec under data.FAB_FIELD, carrying the name, the action and
        // the margins there.
        BaseScreen screen = device.showFields("{\"name\": \"add_visit\", \"type\": \"FAB\", \"data\": {\"FAB_FIELD\":"
                + " {\"name\": \"add_visit\", \"action\": " + OPEN_SIGN_IN + ","
                + " \"data\": {\"margins\": {\"right\": 16, \"bottom\": 24}}}}}");
        // fieldViews maps each field's name to the view drawn for it.
        View button = screen.fieldViews.get("add_visit");
        // A delta of 0 demands full opacity, so the button must not be drawn faded.
        assertEquals(1f, button.getAlpha(), 0f);
        // The FAB has no title to tap by label, so its view is clicked directly; settle then lets
        // the navigation finish.
        button.performClick();
        device.settle();
        assertEquals("AuthorizationLogin", device.topScreen());
    }

    @Test
    public void floatingButtonSidesThatItsDataLeavesOutTakeTheDefaultMargin() throws Exception {
        // getDimension returns pixels as a float; the int cast truncates it, matching the int
        // bottomMargin it is compared with.
        int defaultMargin = (int) device.activity().getResources().getDimension(ViewIds.fabMargin);
        BaseScreen onlyRight = device.showFields("{\"name\": \"add_visit\", \"type\": \"FAB\", \"data\": {\"FAB_FIELD\":"
                + " {\"name\": \"add_visit\", \"action\": " + OPEN_SIGN_IN + ", \"data\": {\"margins\": {\"right\": 16}}}}}");
        // Only the right margin is given, so the bottom margin must fall back to the default.
        assertEquals(defaultMargin, ((ViewGroup.MarginLayoutParams) onlyRight.fieldViews.get("add_visit").getLayoutParams()).bottomMargin);
        // With no data at all and the action at the top level, the bottom margin still takes the
        // default.
        BaseScreen noData = device.showFields("{\"name\": \"add_visit\", \"type\": \"FAB\", \"action\": " + OPEN_SIGN_IN + "}");
        assertEquals(defaultMargin, ((ViewGroup.MarginLayoutParams) noData.fieldViews.get("add_visit").getLayoutParams()).bottomMargin);
    }

    @Test
    public void tappedDecoratorViewOpensTheScreenOfItsAction() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"banner\", \"type\": \"decoratorView\", \"action\": " + OPEN_SIGN_IN + "}");
        screen.fieldViews.get("banner").performClick();
        device.settle();
        assertEquals("AuthorizationLogin", device.topScreen());
    }

    @Test
    public void loveAppSendsTheTappedAnswerAndRunsItsAction() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"love_app\", \"type\": \"loveApp\", \"title\": \"Do you love the app?\","
                + " \"options\": [{\"text\": \"Yes\", \"value\": \"Y\"}, {\"text\": \"Not really\", \"value\": \"N\"}],"
                + " \"action\": " + OPEN_SIGN_IN + "}");
        device.tap("Not really");
        // The tapped option sends its value "N", not its text "Not really", and its action still
        // runs.
        assertEquals("N", Device.sent(screen, "love_app"));
        assertEquals("AuthorizationLogin", device.topScreen());
    }

    @Test
    public void toggleSendsItsOnValue() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"reminders\", \"type\": \"toggle\", \"title\": \"Reminders\","
                + " \"options\": [{\"name\": \"Y\", \"value\": \"on\"}, {\"name\": \"N\", \"value\": \"off\"}]}");
        // Before any tap the toggle already sends the N option's value "off".
        assertEquals("off", Device.sent(screen, "reminders"));
        device.tap("Reminders");
        assertEquals("on", Device.sent(screen, "reminders"));
    }

    @Test
    public void spinnerIsShownCenteredAtIconSize() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"loading\", \"type\": \"spinner\"}");
        View spinner = screen.fieldViews.get("loading");
        View parent = (View) spinner.getParent();
        assertTrue(spinner.isShown());
        // The spinner must be exactly iconSize pixels wide.
        assertEquals(spinner.getResources().getDimensionPixelSize(ViewIds.iconSize), spinner.getWidth());
        // Its centre must lie within 1 pixel of the parent's centre.
        assertEquals(parent.getWidth() / 2f, spinner.getLeft() + spinner.getWidth() / 2f, 1f);
    }

    @Test
    public void photoTakerShowsItsTitleAndTheCameraPlaceholder() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"id_photo\", \"type\": \"photoTaker\", \"title\": \"Photo of your ID\"}");
        PhotoTakerItem item = ((PhotoTakerLayout) screen.fieldViews.get("id_photo")).getActivePhotoTakerItem();
        assertTrue(device.texts().contains("Photo of your ID"));
        assertTrue(item.defaultImageView.isShown());
        // shownDrawable yields the resource id of the drawable shown, compared with the
        // placeholder's id.
        assertEquals(DrawableIds.photoTakerPlaceholder, Device.shownDrawable(item.defaultImageView));
    }

    @Test
    public void sleepTrackerShowsACheckedItemForEachNightTracked() throws Exception {
        // Three nights are given: mon and wed true, tue false.
        BaseScreen screen = device.showFields("{\"name\": \"sleep\", \"type\": \"sleep_tracker_progress_bar\", \"data\":"
                + " {\"fields\": {\"mon\": true, \"tue\": false, \"wed\": true}}}");
        // The field's first child is a box whose last child is the row of night items.
        ViewGroup box = (ViewGroup) ((ViewGroup) screen.fieldViews.get("sleep")).getChildAt(0);
        ViewGroup row = (ViewGroup) box.getChildAt(box.getChildCount() - 1);
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Only ImageView children are counted, so labels or other views in the row are
            // skipped.
            if (row.getChildAt(i) instanceof ImageView) {
                items.add(Device.shownDrawable((ImageView) row.getChildAt(i)));
            }
        }
        // The drawables must follow the JSON's order: checked, unchecked, checked.
        assertEquals(Arrays.asList(DrawableIds.trackerItemChecked, DrawableIds.trackerItemUnchecked,
                DrawableIds.trackerItemChecked), items);
    }
}
