/*
 * Runs the view-state helpers on Robolectric and checks their results: hiding a view from
 * accessibility and restoring it, the one-state-at-a-time field background, adding the focus
 * colour to a state-list background, giving radio buttons their own ids, and the debug log's
 * message format and level cut-off. Each test builds its own views from the application context.
 * The only state the tests share is the app config's log level, which the logging test lowers to
 * NOTHING and the @After method sets back to DEBUG.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.RadioButton;

import app.res.ColorRes;
import app.res.R;
import app.ui.util.ViewAccessibilityKt;
import app.util.DebugLog;
import app.config.AppConfig;
import core.LogLevel;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The helpers that change a view's state for a field: accessibility visibility, the drawable
 * state of a field's background, radio buttons, and the debug log that reports what they do.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewStateHelpersTest {

    /**
     * Runs after every test, so the NOTHING level set by the logging test cannot silence log
     * output in whichever test JUnit runs next.
     */
    @After
    public void restoreLogLevel() {
        AppConfig.getInstance().setLogLevel(LogLevel.DEBUG);
    }

    @Test
    public void viewsAreHiddenFromAndGivenBackToAccessibility() {
        View view = new View(RuntimeEnvironment.getApplication());
        ViewAccessibilityKt.hideFromAccessibility(view);
        // NO_HIDE_DESCENDANTS hides the view and its whole subtree from accessibility services,
        // not only the view itself.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, view.getImportantForAccessibility());
        ViewAccessibilityKt.restoreImportantForAccessibility(view);
        // Restoring goes back to AUTO, the platform default, rather than to YES.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, view.getImportantForAccessibility());
    }

    @Test
    public void fieldBackgroundTakesOneStateAtATime() {
        PulseStateDrawable drawable = new PulseStateDrawable();
        drawable.applyState(PulseStateDrawable.PulseState.ERROR);
        // Each state replaces the previous one instead of adding to it: after ERROR and then
        // LOCKED the array holds LOCKED alone, and DEFAULT leaves it empty.
        assertArrayEquals(new int[] {R.attr.stateError}, drawable.getState());
        drawable.applyState(PulseStateDrawable.PulseState.LOCKED);
        assertArrayEquals(new int[] {R.attr.stateLocked}, drawable.getState());
        drawable.applyState(PulseStateDrawable.PulseState.DEFAULT);
        assertEquals(0, drawable.getState().length);
    }

    @Test
    public void aStateListBackgroundShowsTheFocusColourOnceFocused() {
        Context context = RuntimeEnvironment.getApplication();
        View view = new View(context);
        StateListDrawable list = new StateListDrawable();
        list.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.GRAY));
        list.addState(new int[0], new ColorDrawable(Color.WHITE));
        view.setBackground(list);
        // The helper is called twice so the test also covers a repeat call; the state count of 2
        // at the end shows the second call did not grow the list.
        ViewHelpers.applyFocusBackground(view);
        ViewHelpers.applyFocusBackground(view);
        Drawable background = view.getBackground();
        // With only state_focused set, the list picks its focused entry, whose colour must equal
        // the focusedBackground colour resource.
        background.setState(new int[] {android.R.attr.state_focused});
        assertEquals(context.getColor(ColorRes.focusedBackground), ((ColorDrawable) background.getCurrent()).getColor());
        assertEquals(2, ((StateListDrawable) background).getStateCount());
    }

    @Test
    public void radioButtonsGetIdsOfTheirOwn() {
        Context context = RuntimeEnvironment.getApplication();
        RadioButton first = SdkUtils.createRadioButton(context);
        RadioButton second = SdkUtils.createRadioButton(context);
        assertTrue(first.getId() != View.NO_ID);
        assertTrue(first.getId() != second.getId());
    }

    @Test
    public void debugLogNamesTheSourceAndStopsAtLevelNothing() {
        ShadowLog.clear();
        // A fresh instance and a Class both work as the source. Either way the message is prefixed
        // with the simple class name and a colon, as the two message asserts show.
        DebugLog.logError(new ViewStateHelpersTest(), "field failed");
        DebugLog.logInfo(String.class, "info");
        // Both calls log under one fixed tag, so a single lookup returns them in the order they
        // were made.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("QBASDK");
        assertEquals("ViewStateHelpersTest: field failed", logs.get(0).msg);
        assertEquals(android.util.Log.ERROR, logs.get(0).type);
        assertEquals("String: info", logs.get(1).msg);

        // At NOTHING even an error call writes nothing, so the tag still holds exactly the two
        // earlier entries.
        AppConfig.getInstance().setLogLevel(LogLevel.NOTHING);
        DebugLog.logError(this, "silenced");
        assertEquals(2, ShadowLog.getLogsForTag("QBASDK").size());
        assertFalse(ShadowLog.getLogsForTag("QBASDK").get(1).msg.contains("silenced"));
    }
}
