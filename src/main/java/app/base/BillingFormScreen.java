/*
 * Prefills a card billing form with the member's name and address and adds a scan-card control
 * below the card number field. The work happens in three steps. bindScreen writes member values
 * from formParams.params into empty FormField text before the views are built. onFieldsCreated
 * then finds each field view, trying a "billing." or "addresses.2." key first and a "cc_info." key
 * second. onDidAppear writes into those views once, and a view left null by the lookup makes its
 * prefill step a no-op.
 */
package app.base;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormFieldView;

import app.display.DensityUtils;
import app.ui.ActivityResultListener;
import app.ui.PermissionResultListener;
import app.ui.SdkUtils;

public class BillingFormScreen extends BaseScreen {

    /**
     * The first name field for auto complete.
     */
    protected FormFieldView firstNameField;

    /**
     * The last name field for auto complete.
     */
    protected FormFieldView lastNameField;

    /**
     * The card number field for auto complete.
     */
    protected FormFieldView cardNumberField;

    /**
     * The expMonth field for auto complete.
     */
    protected FormFieldView expMonthField;

    /**
     * The expYear field for auto complete.
     */
    protected FormFieldView expYearField;

    /**
     * The address first line field for auto complete.
     */
    protected FormFieldView address1Field;
    /**
     * The address second line field for auto complete.
     */
    protected FormFieldView address2Field;
    /**
     * The city field for auto complete.
     */
    protected FormFieldView cityField;
    /**
     * The state field for auto complete.
     */
    protected FormFieldView stateField;
    /**
     * The Zip code field for auto complete.
     */
    protected FormFieldView zipField;

    /**
     * Set at the end of the first onDidAppear call and never cleared in this class, so later
     * appearances leave the user's edits alone. It is also set when every view was null and
     * nothing was filled.
     */
    boolean prefilled;

    @Override
    public void onDidAppear() {
        super.onDidAppear();

        if (prefilled) {
            return;
        }
        // A view is filled only when params lacks the short key ("first_nm") and holds the member
        // key ("first_name") as a String. Non-String values are skipped here, while bindScreen
        // copies them with toString.
        if (firstNameField != null && !formParams.params.containsKey("first_nm") && formParams.params.containsKey("first_name")) {
            if (formParams.params.get("first_name") instanceof String) {
                firstNameField.setTextValue((String) formParams.params.get("first_name"));
            }
        }
        if (lastNameField != null && !formParams.params.containsKey("last_nm") && formParams.params.containsKey("last_name")) {
            if (formParams.params.get("last_name") instanceof String) {
                lastNameField.setTextValue((String) formParams.params.get("last_name"));
            }
        }
        if (address1Field != null && !formParams.params.containsKey("address1") && formParams.params.containsKey("addresses.0.address_line_1")) {
            if (formParams.params.get("addresses.0.address_line_1") instanceof String) {
                address1Field.setTextValue((String) formParams.params.get("addresses.0.address_line_1"));
            }
        }
        if (address2Field != null && !formParams.params.containsKey("address2") && formParams.params.containsKey("addresses.0.address_line_2")) {
            if (formParams.params.get("addresses.0.address_line_2") instanceof String) {
                address2Field.setTextValue((String) formParams.params.get("addresses.0.address_line_2"));
            }
        }
        if (cityField != null && !formParams.params.containsKey("city") && formParams.params.containsKey("addresses.0.city")) {
            if (formParams.params.get("addresses.0.city") instanceof String) {
                cityField.setTextValue((String) formParams.params.get("addresses.0.city"));
            }
        }
        if (stateField != null && !formParams.params.containsKey("state") && formParams.params.containsKey("addresses.0.state")) {
            if (formParams.params.get("addresses.0.state") instanceof String) {
                stateField.setTextValue((String) formParams.params.get("addresses.0.state"));
            }
        }
        if (zipField != null && !formParams.params.containsKey("zip") && formParams.params.containsKey("addresses.0.postal")) {
            if (formParams.params.get("addresses.0.postal") instanceof String) {
                String postal = (String) formParams.params.get("addresses.0.postal");
                // Only a 9-character postal gets a hyphen, for example "123456789" becomes
                // "12345-6789". "12345" or "12345-6789" pass through unchanged.
                if (postal.length() == 9) {
                    postal = postal.substring(0, 5) + "-" + postal.substring(5, 9);
                }
                zipField.setTextValue(postal);
            }
        }
        prefilled = true;
    }


    /**
     * The button appears only when the scan library is available and analytics is enabled. It is a
     * FormField built here, not an entry in screen.fields, so the server form never lists it.
     */
    protected void addScanCardButton() {
        if (SdkUtils.isCardIoAvailable() && SdkTracker.appTheme.isAnalyticsEnabled()) {
            FormField button = new FormField();
            button.params.add("JalriRaOptionBold");
            button.params.add("JalriRaOptionIconLeft");
            button.name = "scanCardButton";
            button.title = SdkTracker.appTheme.localize("Scan card");
            button.image = "icn-camera";
            button.clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField field) {
                    if (SdkTracker.appTheme != null) {
                        SdkTracker.appTheme.logEvent2("Scan Credit Card", screenData.name, "");
                    }
                    // With the camera permission already held, the scan starts at once. Otherwise
                    // the listener below starts it only after a grant comes back under the same
                    // request code.
                    boolean permissionGranted = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    // If permission is already granted, start the card scan.
                    if (permissionGranted) {
                        startCardScan();
                    } else {
                        // If permission is not granted then request it; granting it starts the card scan
                        activity.setPermissionResultListener(new PermissionResultListener() {
                            public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                                activity.externalActivityOpen = false;
                                if (requestCode == 23456) {
                                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        activity.externalActivityOpen = true;
                                        activity.suppressResumeCheck = true;
                                        startCardScan();
                                    }
                                }
                            }

                        });
                        // Set before requestPermissions, so the flag is already true while the
                        // system dialog is up; the listener above resets it.
                        activity.externalActivityOpen = true;
                        activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, 23456);
                    }
                }
            };

            final formfields.FormFieldView scanView = new formfields.FormFieldView(activity, button);
            // The icon and label are styled only when the view produced an image for "icn-camera";
            // without one the default look stays.
            if (scanView.getImage() != null) {
                scanView.getImage().setColorFilter(0xFF0060FC);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Leaves an 8 dp gap between the camera icon and the label.
                params.rightMargin = DensityUtils.intDpToPx(8);
                scanView.getImage().setBaselineAlignBottom(true);
                scanView.getImage().setLayoutParams(params);
                scanView.label.setTextColor(0xFF0060FC);
                scanView.label.setTypeface(SdkTracker.fontMedium);
                ((View)scanView.label.getParent()).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            // The view is attached only when a card number field was found, 16 dp below its
            // content. With no such field the button is built but never shown.
            if (cardNumberField != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = DensityUtils.intDpToPx(16);
                scanView.setLayoutParams(params);
                this.cardNumberField.addView(scanView);
            }

            // Registered whenever the button is built, even with no card number field. It hides
            // the keyboard for every result, but passes the intent to getIntentData only for
            // request code 67890 and only when the card number field exists.
            this.activity.setActivityResultListener(new ActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    SdkUtils.hideKeyboard(activity);
                    if (requestCode == 67890) {
                        if (SdkTracker.appTheme != null && cardNumberField != null) {
                            SdkTracker.appTheme.getIntentData(data);
                        }
                    }

                }
            });

        }
    }

    @Override
    public void onFieldsCreated(Screen screen) {
        // super runs first so that fieldViews is populated before the lookups below. Each value is
        // cast to FormFieldView, so a view of another type under one of these keys would throw
        // ClassCastException.
        super.onFieldsCreated(screen);

        this.firstNameField = (FormFieldView) this.fieldViews.get("billing.first_name");
        if (this.firstNameField == null) {
            this.firstNameField = (FormFieldView) this.fieldViews.get("cc_info.first_nm");
        }

        this.lastNameField = (FormFieldView) this.fieldViews.get("billing.last_name");
        if (this.lastNameField == null) {
            this.lastNameField = (FormFieldView) this.fieldViews.get("cc_info.last_nm");
        }

        this.cardNumberField = (FormFieldView) this.fieldViews.get("billing.card_number");
        if (this.cardNumberField == null) {
            this.cardNumberField = (FormFieldView) this.fieldViews.get("cc_info.masked_card_number");
        }

        this.expMonthField = (FormFieldView)this.fieldViews.get("billing.exp_month");
        if (expMonthField == null) {
            this.expMonthField = (FormFieldView) this.fieldViews.get("cc_info.exp_month");
        }

        this.expYearField = (FormFieldView)this.fieldViews.get("billing.exp_year");
        if (this.expYearField == null) {
            this.expYearField = (FormFieldView) this.fieldViews.get("cc_info.exp_year");
        }
        this.address1Field = (FormFieldView) this.fieldViews.get("addresses.2.address_line_1");
        if (this.address1Field == null) {
            this.address1Field = (FormFieldView) this.fieldViews.get("cc_info.address1");
        }
        this.address2Field = (FormFieldView) this.fieldViews.get("addresses.2.address_line_2");
        if (this.address2Field == null) {
            this.address2Field = (FormFieldView) this.fieldViews.get("cc_info.address2");
        }
        this.cityField = (FormFieldView) this.fieldViews.get("addresses.2.city");
        if (this.cityField == null) {
            this.cityField = (FormFieldView) this.fieldViews.get("cc_info.city");
        }
        this.stateField = (FormFieldView) this.fieldViews.get("addresses.2.state");
        if (this.stateField == null) {
            this.stateField = (FormFieldView) this.fieldViews.get("cc_info.state");
        }
        this.zipField = (FormFieldView) this.fieldViews.get("addresses.2.postal");
        if (this.zipField == null) {
            this.zipField = (FormFieldView) this.fieldViews.get("cc_info.zip");
        }

        // Must come after the card-number lookup, because the button attaches to cardNumberField.
        addScanCardButton();

    }

    /**
     * Prefills field text before the fields are built, then builds them.
     */
    @Override
    public void bindScreen(Screen screen) {
        // Prefill empty billing fields from known member data.
        for (FormField field : screen.fields) {

            // Text is written only when empty, so a value already in the form is kept. field.text
            // must be non-null, since isEmpty is called on it directly.
            if (field.name.equals("billing.first_name") || field.name.equals("cc_info.first_nm")) {
                if (field.text.isEmpty()) {
                    Object o = formParams.params.get("first_name");
                    if (o != null) {
                        field.text = o.toString();
                    }
                }
            }
            if (field.name.equals("billing.last_name") || field.name.equals("cc_info.last_nm")) {
                if (field.text.isEmpty()) {
                    Object o = formParams.params.get("last_nm");
                    if (o != null) {
                        field.text = o.toString();
                    }
                }
            }
            // Member values under "addresses.0.*" fill billing fields named either "addresses.2.*"
            // or "cc_info.*".
            if (field.name.equals("addresses.2.address_line_1") || field.name.equals("cc_info.address1")) {
                if (field.text.isEmpty()) {
                    Object o = formParams.params.get("addresses.0.address_line_1");
                    if (o != null) {
                        field.text = o.toString();
                    }
                }
            }
            if (field.name.equals("addresses.2.address_line_2") || field.name.equals("cc_info.address2")) {
                if (field.text.isEmpty()) {
                    Object o = formParams.params.get("addresses.0.address_line_2");
                    if (o != null) {
                        field.text = o.toString();
                    }
                }
            }

            if (field.name.equals("addresses.2.city") || field.name.equals("cc_info.city")) {
                if (field.text.isEmpty()) {
                    Object o = formParams.params.get("addresses.0.city");
                    if (o != null) {
                        field.text = o.toString();
                    }
                }
            }
            // State is a picker, so this step marks options instead of setting text, and it runs
            // even when the field already has text. Every option whose value equals the param's
            // string form is marked selected; other options keep their flags, and nothing is
            // marked when there is no match.
            if (field.name.equals("addresses.2.state") || field.name.equals("cc_info.state")) {
                Object o = formParams.params.get("addresses.0.state");
                if (o != null) {
                    for (FieldOption option : field.options) {
                        if (option.value.equals(o.toString())) {
                            option.selected = true;
                        }
                    }
                }
            }
            // The postal value is copied exactly as stored here; the 9-digit hyphenation happens
            // only in onDidAppear.
            if (field.name.equals("addresses.2.postal") || field.name.equals("cc_info.zip")) {
                if (field.text.isEmpty()) {
                    Object o = formParams.params.get("addresses.0.postal");
                    if (o != null) {
                        field.text = o.toString();
                    }
                }
            }
        }
        // Called after the loop so that the views it builds pick up the text and option selections
        // set above.
        super.bindScreen(screen);
    }

}
