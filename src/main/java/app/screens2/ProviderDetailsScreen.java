/*
 * Fills a provider detail screen from the selectedData object inside the screen's JSON data. It
 * edits the field definitions before the base class binds them, so the views show the provider's
 * name, specialty, phone, fax and primary status. The whole screen_data object is also attached to
 * the screen's action. After the base binding, the primary-provider checkbox is disabled, so the
 * flag is shown but cannot be changed here.
 */
package app.screens2;

import app.base.BaseScreen;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.CheckboxFieldGroupView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class ProviderDetailsScreen extends BaseScreen {

    /**
     * Set only when screen_data is a JSONObject containing a selectedData object; otherwise no
     * fields are edited.
     */
    private JSONObject selectedData = null;
    /**
     * Kept so the checkbox can be disabled after super.bindScreen; it stays null when there is no
     * selectedData.
     */
    private FormField makePrimaryCheckbox = null;

    @Override
    public void bindScreen(final Screen screen) {

        Object dataObj = screen.data.get("screen_data");
        if( null != dataObj ) {
            if( dataObj instanceof JSONObject ) {
                JSONObject json = (JSONObject) dataObj;
                this.selectedData = json.optJSONObject("selectedData");
                // pass the screen data to the action
                Action action = this.screenData.action;
                // The action receives the full screen_data JSON, not only selectedData.
                if (null != action) action.data = json;
            }
        }

        if( null != this.selectedData ) {
            // build provider info from the selected data
            List<FormField> fields = screen.fields;
            Doctor provider = DoctorListScreen.buildDoctor(this.activity, this.selectedData);
            // update view elements
            FormField field = FormField.getFieldByName(fields, "doctor_name");
            if (null != field) field.text = provider.fullName;
            field = FormField.getFieldByName(fields, "doctor_specialty");
            if (null != field) {
                // An empty specialty shows the localized None text instead of a blank label.
                if (provider.speciality.isEmpty()) {
                    field.text = SdkTracker.appTheme.localize("None");
                } else {
                    field.text = provider.speciality;
                }
            }
            field = FormField.getFieldByName(fields, "doctor_phone_button");
            if( null != field ) {
                if (provider.extensionPhoneNumber.isEmpty()) {
                    field.title = provider.formattedPhoneNumber;
                } else {
                    // The extension is appended after a plus sign: phone 555-0100 with extension
                    // 12 shows 555-0100 +12, while the action value keeps the number without the
                    // extension.
                    field.title = provider.formattedPhoneNumber + " +" + provider.extensionPhoneNumber;
                }
                // update action value
                if (null != field.action) {
                    field.action.value = provider.formattedPhoneNumber;
                }
            }
            // Missing fields are added as null entries, which the loop skips, so the label is used
            // only when there is no fax button.
            ArrayList<FormField> fieldList = new ArrayList<FormField>() {{
                add(FormField.getFieldByName(fields, "doctor_fax_button"));
                add(FormField.getFieldByName(fields, "doctor_fax_label"));
            }};
            // only the first existing fax field is updated
            for (FormField fld : fieldList) {
                if (null != fld) {
                    if (!provider.formattedFaxNumber.isEmpty()) {
                        if (provider.extensionFaxNumber.isEmpty()) {
                            fld.title = provider.formattedFaxNumber;
                        } else {
                            fld.title = provider.formattedFaxNumber + " +" + provider.extensionFaxNumber;
                        }
                    } else {
                        // With no fax number the field gets the "JalriRaOptionIgnore" option
                        // rather than an empty title.
                        fld.params.add("JalriRaOptionIgnore");
                    }
                    break;
                }
            }
            // update primary checkbox
            this.makePrimaryCheckbox = FormField.getFieldByName(fields, "makePrimaryCheckbox");
            // Only the first option reflects isPrimary; a checkbox with no options is left as
            // defined.
            if( null != this.makePrimaryCheckbox && this.makePrimaryCheckbox.options.size() > 0 ) {
                this.makePrimaryCheckbox.options.get(0).selected = provider.isPrimary;
            }
        }

        // do load data
        super.bindScreen(screen);

        // disable checkbox
        if( null != this.makePrimaryCheckbox && null != this.makePrimaryCheckbox.view ) {
            ((CheckboxFieldGroupView)this.makePrimaryCheckbox.view).getCheckbox().setEnabled( false );
        }

    }

}
