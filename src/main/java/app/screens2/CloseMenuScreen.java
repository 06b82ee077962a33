/*
 * Shows a menu as a list of form-field cells and keeps exactly one of them marked active. After
 * the base class binds the screen, the first cell is made active and a hidden "Close Menu" text
 * view is appended to the container. `showCloseButtonAndFocus` reveals that view and focuses the
 * first cell, but only while a voice assistant is on. When a cell is chosen, `performAction` marks
 * it active and tracks a "Menu" event. It then hands the action to the base class on a later turn
 * of the activity's handler. Any other action goes to the base class at once.
 */
package app.screens2;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import app.base.BaseScreen;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldCell;

public final class CloseMenuScreen extends BaseScreen {

    private TextView closeButton;

    /**
     * Scans the container children in order and activates only the first `FormFieldCell` it meets;
     * later cells are not touched, so any earlier active state on them stays.
     */
    private void activateFirstMenuItem() {
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            if (row instanceof FormFieldCell) {
                // Activate the topmost menu item
                FormFieldCell currentFieldCell = (FormFieldCell) row;
                currentFieldCell.setActive(true);
                break;
            }
        }
    }

    public void showCloseButtonAndFocus() {
        // Without a voice assistant nothing happens, so the close button stays GONE and focus is
        // left alone.
        if (SdkTracker.isVoiceAssistantEnabled()) {
            if (closeButton != null)
                closeButton.setVisibility(View.VISIBLE);

            // Set focus to first item and announce
            for (int i = 0; i < container.getChildCount(); i++) {
                View row = container.getChildAt(i);
                if (row instanceof FormFieldCell) {
                    FormFieldCell fieldCell = (FormFieldCell) row;
                    // Sending TYPE_VIEW_FOCUSED lets the assistant announce the first menu cell;
                    // only the first cell gets the event.
                    fieldCell.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    break;
                }
            }
        }
    }

    /**
     * Compares by reference: the cell that is the same object as `view` becomes active and every
     * other `FormFieldCell` is deactivated. If `view` is not a child, all cells end up inactive.
     */
    public void setActiveMenuItem(View view) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            if (row instanceof FormFieldCell) {
                FormFieldCell fieldCell = (FormFieldCell) row;
                if (row == view)
                    fieldCell.setActive(true);
                else
                    fieldCell.setActive(false);
            }
        }
    }

    @Override
    public void performAction(final Action action, final FormField field) {
        if (field != null && field.view != null && field.view instanceof FormFieldCell) {
            setActiveMenuItem(field.view);
            // Track the menu selection
            if (SdkTracker.appTheme != null && !field.title.isEmpty()) {
                SdkTracker.appTheme.trackEvent(field.title, "Menu", "");
            }

            // Make the on action selected asynchronous
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The qualified `CloseMenuScreen.super` is needed because a plain `super`
                    // inside the anonymous Runnable would refer to `Runnable`'s supertype, not
                    // `BaseScreen`.
                    CloseMenuScreen.super.performAction(action, field);
                }
            });

        } else {
            super.performAction(action, field);
        }
    }

    @Override
    public void bindScreen(Screen screen) {
        // Runs first because it fills `container`; the first-item activation and the appended
        // close button both depend on those rows existing.
        super.bindScreen(screen);

        // Make the most top row the active one
        activateFirstMenuItem();

        // Add a hidden close button for accessibility users
        closeButton = new TextView(activity);
        // Unlike `performAction`, this does not check `appTheme` for null, so it must be set
        // before binding.
        closeButton.setText(SdkTracker.appTheme.localize("Close Menu button."));
        closeButton.setTextColor(0xFFFFFFFF);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing is posted to the handler rather than run inside the click callback.
                activity.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        activity.menuDrawer.close(null);
                    }
                });
            }
        });
        closeButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // GONE keeps the button out of layout and out of the accessibility tree until
        // `showCloseButtonAndFocus` makes it visible.
        closeButton.setVisibility(View.GONE);
        // Added after `super.bindScreen`, so the button is the last child, below every menu row.
        container.addView(closeButton);
    }
}
