/*
 * Renders single chat fields through Device.showFields and reads back what the member can see.
 * seen walks a field's view tree with collect, which drops any view that is not shown or has zero
 * alpha, together with all of its children. It gathers the non-empty text of each TextView in
 * depth-first order. The tests check that the message and, for the bubble types, its time are
 * among those texts.
 */
package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseScreen;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Device;

/**
 * The chat's field types on a server's screen, drawn by the app on the started MainActivity: the
 * member sees the line or the message with its time.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFieldsTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        // A new device for each test, stopped in tearDown, so fields from one test never stay on
        // screen for the next.
        device = new Device().start();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** The texts that the member sees in the field's view: shown and not faded out. */
    private static List<String> seen(BaseScreen screen, String name) {
        List<String> texts = new ArrayList<>();
        collect(screen.fieldViews.get(name), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or fully transparent view is cut off with its whole subtree, because its
        // children can't be seen either.
        if (!view.isShown() || view.getAlpha() == 0f) {
            return;
        }
        // Empty TextViews are skipped so blank labels don't end up in the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    @Test
    public void chatTextShowsItsLine() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"visit_started\", \"type\": \"chatText\","
                + " \"text\": \"Dr Lee joined the visit\"}");
        assertTrue(seen(screen, "visit_started").contains("Dr Lee joined the visit"));
    }

    @Test
    public void messageRoomBubbleShowsTheMessageAndItsTime() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"message_12\", \"type\": \"messageRoomBubble\","
                + " \"text\": \"Take one tablet with food\", \"data\": {\"bubbleTimestamp\": \"2027-03-10T15:07:00+0000\"}}");
        // The expected time is the bubble's instant moved into the device's zone and formatted as
        // two-digit 12-hour time with an AM/PM marker in the default locale, so the check holds in
        // any zone. For example, in UTC with an English locale, 15:07 reads 03:07 PM.
        String time = ZonedDateTime.parse("2027-03-10T15:07:00Z").withZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("hh:mm a", Locale.getDefault()));
        List<String> seen = seen(screen, "message_12");
        assertTrue(seen.toString(), seen.contains("Take one tablet with food"));
        assertTrue(seen.toString(), seen.contains(time));
    }

    @Test
    public void chatBubbleShowsTheMessageAndItsTime() throws Exception {
        BaseScreen screen = device.showFields("{\"name\": \"bubble_3\", \"type\": \"chatBubble\","
                + " \"text\": \"How are you feeling today?\", \"data\": {\"bubble_timestamp\": \"3:07pm\"}}");
        List<String> seen = seen(screen, "bubble_3");
        assertTrue(seen.toString(), seen.contains("How are you feeling today?"));
        // chatBubble's bubble_timestamp is already display text and is expected back unchanged,
        // unlike messageRoomBubble's bubbleTimestamp, which is parsed and reformatted.
        assertTrue(seen.toString(), seen.contains("3:07pm"));
    }
}
