/*
 * A settings screen that adds a Demo Mode entry and wires a rate prompt. bindScreen reads the
 * stored demo flag and, when allowed, inserts the demo field before super.bindScreen builds the
 * views. It then picks up the built button and hooks it up through refreshDemoToggle. The demo
 * dialog flips the flag in SdkConfig or shares the server and username as a link. The rate dialog
 * leads to an app-store action or one of two follow-up screens. bindScreen also extends the
 * version label with the build code and server unless debug info is hidden or the build is a stub.
 */
package app.screens2;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkConfig;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CtaFieldView;

import app.base.BaseScreen;

import app.res.BoolResources;
import app.res.ItemIds;

import app.ui.AppUtils;
import app.ui.FontFactory;
import app.ui.PulseColors;

public final class DemoModeScreen extends BaseScreen {

    /**
     * Null when no demo button view was built, in which case refreshDemoToggle does nothing.
     */
    private CallToActionButton demoToggle;
    /**
     * Loaded from SdkConfig in bindScreen, and flipped and saved back by the demo dialog.
     */
    private boolean demoModeEnabled;

    /**
     * Moves the "JalriRaOptionIsLast" marker off the current last field and onto a new demo field,
     * so exactly one field carries it after this runs.
     */
    private void addDemoModeButton() {
        // bindScreen runs this before super.bindScreen, so the new settingsButton field is already
        // in screenData.fields when the views are built.
        if (screenData.fields.size() > 0) {
            FormField lastField = screenData.fields.get(screenData.fields.size() - 1);
            if (lastField != null && lastField.params.contains("JalriRaOptionIsLast")) {
                lastField.params.remove("JalriRaOptionIsLast");
            }
        }

        FormField formField = new FormField();
        formField.params.add("JalriRaOptionIsLast");
        formField.name = "demoModeButton";
        formField.title = SdkTracker.appTheme.localize("Demo Mode");
        formField.type = "settingsButton";
        formField.screen = screenData;
        screenData.fields.add(formField);
    }

    private void showDemoInfoDialog() {
        final Dialog dialog = activity.createOptionsDialog();
        dialog.show();

        TextView titleTxt = (TextView) dialog.findViewById(ItemIds.dialogMessage);
        String message = SdkTracker.appTheme.localize("Share the below params with someone using the Video Demo App.");
        message +=  "\n\n" + SdkTracker.appTheme.localize("Server: %s", ApiClient.baseUrl);
        // Falls back to an empty username when no user is signed in; the share link below reuses
        // this value.
        final String username = SdkTracker.screenManager.getUser() != null ? SdkTracker.screenManager.getUser().getUsername() : "";
        message += "\n" + SdkTracker.appTheme.localize("Username: %s", username);

        titleTxt.setText(message);
        titleTxt.setGravity(Gravity.CENTER_HORIZONTAL);

        // The first option reflects the current state: "Turn OFF" while demo mode is on, "Turn ON"
        // while it is off.
        String firstOptionLabel = SdkTracker.appTheme.localize(demoModeEnabled ? "Turn OFF" : "Turn ON");

        ((TextView) dialog.findViewById(ItemIds.dialogCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissDialog();
            }
        });

        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(ItemIds.dialogOptions);
        RadioButton btn1 = AppUtils.createRadioButton(activity);
        btn1.setText(firstOptionLabel);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissDialog();
                // Flip the flag, persist it, then redraw the ON/OFF subtitle so the row matches
                // the stored value.
                demoModeEnabled = !demoModeEnabled;
                SdkConfig.Companion.getInstance().setDemoModeEnabled(demoModeEnabled);
                refreshDemoToggle();
            }
        });
        radioGroup.addView(btn1);

        RadioButton btn2 = AppUtils.createRadioButton(activity);
        btn2.setText(SdkTracker.appTheme.localize("Send Demo Credentials"));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissDialog();
                String server = ApiClient.baseUrl;
                String url = "videodemo://demo/?server=" + server + "&username=" + username;

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                // The system chooser lets the user pick which app sends the plain-text link.
                activity.startActivity(Intent.createChooser(sendIntent, "Send Demo Credentials"));
            }
        });
        radioGroup.addView(btn2);

    }

    private void showRateDialog() {
        final Dialog dialog = activity.createOptionsDialog();
        dialog.show();

        TextView titleTxt = (TextView) dialog.findViewById(ItemIds.dialogMessage);
        titleTxt.setText(SdkTracker.appTheme.localize("Are you loving %s", SdkTracker.appTheme.getAppName()));

        ((TextView) dialog.findViewById(ItemIds.dialogCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissDialog();
            }
        });

        FontStyle.setFont(titleTxt, FontFactory.fontMedium().withMediumBodySize(activity));

        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(ItemIds.dialogOptions);
        RadioButton btn = AppUtils.createRadioButton(activity);
        btn.setText(SdkTracker.appTheme.localize("Love it!"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissDialog();
                Action action = new Action();
                // Routed through performAction like the other options; this action type carries an
                // empty value.
                action.type = "gardafenAppStore";
                action.value = "";
                performAction(action, null);
            }
        });
        radioGroup.addView(btn);

        btn = AppUtils.createRadioButton(activity);
        btn.setText(SdkTracker.appTheme.localize("I have questions"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissDialog();
                Action action = new Action();
                action.type = "screen";
                action.value = "SettingsRateQuestions";
                performAction(action, null);
            }
        });
        radioGroup.addView(btn);

        btn = AppUtils.createRadioButton(activity);
        btn.setText(SdkTracker.appTheme.localize("Not really"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.dismissDialog();
                Action action = new Action();
                action.type = "screen";
                action.value = "SettingsRateNotReally";
                performAction(action, null);
            }
        });
        radioGroup.addView(btn);
    }

    private void refreshDemoToggle() {
        if (demoToggle == null) {
            return;
        }
        ((CtaFieldView) demoToggle).getField().clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField field) {
                showDemoInfoDialog();
            }
        };

        // Both states use the same light gray color; only the ON/OFF text changes.
        int color = PulseColors.resolveColor(activity, "lightGray");
        if (demoModeEnabled) {
            demoToggle.setSubtitle("ON", color, true);
        }
        else {
            demoToggle.setSubtitle("OFF", color, true);
        }
    }

    @Override
    public void bindScreen(Screen screen) {
        // Read before the button is built so the first refreshDemoToggle shows the stored state.
        demoModeEnabled = SdkConfig.Companion.getInstance().isDemoModeEnabled();
        // The name check keeps a second demo field from being added when the screen is bound
        // again.
        if (FormField.getFieldByName(screen.fields, "demoModeButton") == null &&
                !activity.getResources().getBoolean(BoolResources.hideDebugInfo) &&
                !AppUtils.isRestrictedApp(activity)) {
            addDemoModeButton();
        }

        super.bindScreen(screen);

        if (fieldViews.containsKey("demoModeButton") &&
                fieldViews.get("demoModeButton") instanceof CallToActionButton) {
            demoToggle = (CallToActionButton) fieldViews.get("demoModeButton");
        }
        refreshDemoToggle();

        View widget = fieldViews.get("versionLabel");
        if (widget != null && widget instanceof FormTextLabelTextView) {
            // The suffix is empty when debug info is hidden or the build is a stub. Example: name
            // "2.1", code 45, server S give "2.1 (45) - S" inside the localized "Version %s" text.
            String suffix = activity.getResources().getBoolean(BoolResources.hideDebugInfo) || AppUtils.isStubBuild() ? "" :
                    " (" + AppUtils.getVersionCode(activity) + ") - " + ApiClient.baseUrl;


            ((FormTextLabelTextView) widget).setText(SdkTracker.appTheme.localize("Version %s",
                    AppUtils.getVersionName(activity) + suffix));
        }

        FormField f = FormField.getFieldByName(screen.fields, "rateButton");
        // The rate listener is set only when the field's view is a CallToActionButton.
        if (f != null && f.view != null) {
            if (f.view instanceof CallToActionButton) {
                f.setOnActionListener(new ClickActionListener() {
                    @Override
                    public void onClick(FormField field) {
                        showRateDialog();
                    }
                });
            }
        }
    }

    @Override
    public void onShown() {
        super.onShown();
        // The screen is refreshed each time it is shown, after the base handling.
        refreshScreen();
    }
}
