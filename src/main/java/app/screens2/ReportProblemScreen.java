/*
 * Wires the screen's reportAProblemButton so that a tap reads report_a_problem from screen_data.
 * It then opens an options dialog titled from that data, with one radio button for each email
 * option. Picking an option builds a mailto send intent, shows an app chooser and closes the
 * dialog. If recipient or subject is empty, the theme's support email or a localized subject is
 * used. If the button, screen_data, report_a_problem or email_options is missing, the tap does
 * nothing.
 */
package app.screens2;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;

import app.base.BaseScreen;

import org.json.JSONArray;
import org.json.JSONObject;

import app.res.ItemIds;

import app.ui.SdkUtils;

/**
 * Screen whose button lets the user email a problem report.
 */
final public class ReportProblemScreen extends BaseScreen
{
    @Override
    public void bindScreen(Screen screen)
    {
        // Allow super
        super.bindScreen(screen);

        // Find the report button and set a listener
        FormField reportAProblemButton = FormField.getFieldByName(screen.fields, "reportAProblemButton");

        if (reportAProblemButton != null)
        {
            reportAProblemButton.setOnActionListener(new ClickActionListener()
            {
                @Override
                public void onClick(FormField field)
                {
                    // screen_data is read at tap time, so the dialog reflects the screen data as
                    // it is then.
                    Object object = ReportProblemScreen.this.screenData.data.get("screen_data");
                    if (object != null && object instanceof JSONObject)
                    {
                        JSONObject json = (JSONObject) object;
                        json = json.optJSONObject("report_a_problem");

                        if (json != null)
                        {
                            String title = json.optString("title");
                            JSONArray options = json.optJSONArray("email_options");

                            if (options != null)
                            {
                                // Present them with a dialog that has a list of problem categories
                                final Dialog dialog = activity.createOptionsDialog();
                                dialog.show();

                                // Set the dialog title
                                TextView titleView = (TextView) dialog.findViewById(ItemIds.pickerTitle);
                                titleView.setText(title);

                                // Set up the cancel button
                                TextView cancelView = (TextView) dialog.findViewById(ItemIds.pickerCancel);
                                // Cancel only dismisses the dialog, and nothing is sent.
                                cancelView.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        activity.dismissDialog();
                                    }
                                });

                                // Add the radio buttons
                                RadioGroup radioGroup = (RadioGroup) dialog.findViewById(ItemIds.pickerOptions);

                                for (int i = 0; i < options.length(); i++)
                                {
                                    // optJSONObject gives null for entries that aren't objects,
                                    // and those entries get no button.
                                    final JSONObject emailOption = options.optJSONObject(i);

                                    if (emailOption != null)
                                    {
                                        RadioButton button = SdkUtils.createRadioButton(activity);
                                        button.setText(emailOption.optString("title"));
                                        button.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View view)
                                            {
                                                // optString returns an empty string for a missing
                                                // key, so the empty check covers both absent and
                                                // blank values.
                                                String toAddress = emailOption.optString("recipient").isEmpty() ? SdkTracker.appTheme.getSupportEmail() : emailOption.optString("recipient");
                                                String subject = emailOption.optString("subject").isEmpty() ? SdkTracker.appTheme.localize("Report a Problem") : emailOption.optString("subject");
                                                String body = emailOption.optString("body");

                                                // Run email
                                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", toAddress, null));
                                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                                emailIntent.putExtra(Intent.EXTRA_TEXT, body);

                                                activity.startActivity(Intent.createChooser(emailIntent, SdkTracker.appTheme.localize("Send email...")));

                                                // Close the report a problem dialog
                                                activity.dismissDialog();
                                            }
                                        });

                                        // Buttons are added in array order, so the options appear
                                        // as listed in email_options.
                                        radioGroup.addView(button);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }
}
