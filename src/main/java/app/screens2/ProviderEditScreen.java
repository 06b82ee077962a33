/*
 * Edits a provider. Binding pre-fills name, specialty, phone, fax, extensions and the primary flag
 * from a Doctor built from the selectedData object in screen_data. Requests then carry the
 * provider's IDs, which are added both when an activity event arrives and when request parameters
 * are built. When the server responds, the first DoctorListScreen on the navigation stack is
 * handled: on an edit redirect it is updated and popped back to, and otherwise this provider is
 * removed from it.
 */
package app.screens2;

import app.activity.ActivityExtra;
import app.activity.ActivityType;
import app.base.BaseScreen;

import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.Screen;

import java.util.HashMap;

import org.json.JSONObject;

public final class ProviderEditScreen extends BaseScreen {

    /**
     * Kept so that a non-edit response can remove the same entry from the doctor list.
     */
    private JSONObject selectedData = null;
    /**
     * Null until bindScreen sees a JSONObject in screen_data; while it is null, onActivityEvent
     * and buildRequestParams add no IDs.
     */
    private Doctor provider = null;

    @Override
    public void onActivityEvent(ActivityType type, HashMap<ActivityExtra, Object> sourceData) {
        // origin call
        super.onActivityEvent(type,sourceData);
        // add params
        if( null != this.provider ) {
            // Put after the base call, so these two entries are in formParams once the base
            // handling returns.
            this.formParams.params.put("provider_id", this.provider.providerId);
            this.formParams.params.put("member_provider_relation_id", this.provider.memberProviderRelationId);
        }
    }

    @Override
    public void bindScreen(final Screen screen) {
        // Field edits happen before super.bindScreen so that the base binding works from the
        // pre-filled definitions.
        Object dataObj = screen.data.get("screen_data");
        if( null != dataObj && dataObj instanceof JSONObject ) {
            JSONObject json = (JSONObject)dataObj;
            this.selectedData = json.optJSONObject("selectedData");
            // Provider is only built when screen data is a JSONObject; otherwise it stays null and
            // no provider IDs are added to the request.
            this.provider = DoctorListScreen.buildDoctor(this.activity, this.selectedData);
            // edit first name
            FormField field = FormField.getFieldByName(screen.fields, "first_nm");
            if( null != field ) {
                field.text = this.provider.firstName;
            }
            // edit last name
            field = FormField.getFieldByName(screen.fields, "last_nm");
            if( null != field ) {
                field.text = this.provider.lastName;
            }
            // edit specialty
            field = FormField.getFieldByName(screen.fields, "provider_specialties.0.provider_taxonomy_cd");
            if (null != field) {
                // With no specialties, the options keep their defined selection.
                if( this.provider.specialities.size()>0 ) {
                    for( FieldOption option : field.options ) {
                        String text = option.text;
                        String value = this.provider.specialities.getLast().getSpecialtyName();
                        // Options with null text are left unchanged. Matching ignores case and
                        // surrounding spaces and uses the last specialty in the list: option text
                        // " cardiology " matches Cardiology and is selected, while every other
                        // option with text is cleared.
                        if( null != text && null != value ) {
                            if( text.trim().equalsIgnoreCase(value.trim()) ) {
                                option.selected = true;
                            } else {
                                option.selected = false;
                            }
                        }
                    }
                }
            }
            // edit phone
            field = FormField.getFieldByName(screen.fields, "phone_faxes.0.phone_number");
            if( null != field ) {
                field.text = this.provider.formattedPhoneNumber;
            }
            // edit fax
            field = FormField.getFieldByName(screen.fields, "phone_faxes.1.phone_number");
            if( null != field ) {
                field.text = this.provider.formattedFaxNumber;
            }
            // edit ph.ext
            field = FormField.getFieldByName(screen.fields, "phone_faxes.0.extension");
            if( null != field ) {
                field.text = this.provider.extensionPhoneNumber;
            }
            // edit fax.ext
            field = FormField.getFieldByName(screen.fields, "phone_faxes.1.extension");
            if( null != field ) {
                field.text = this.provider.extensionFaxNumber;
            }
            // edit primary
            field = FormField.getFieldByName(screen.fields, "pcp_flg");
            // Only the first option of pcp_flg mirrors isPrimary.
            if( null != field && field.options.size() > 0 ) {
                field.options.get(0).selected = this.provider.isPrimary;
            }
        }
        super.bindScreen(screen);
    }

    @Override
    public void onResponse(final ApiResponse response) {
        // origin call
        super.onResponse(response);
        // propagate update to doctors list
        for( BaseScreen screen : this.navigator.screenStack ) {
            // Only the first DoctorListScreen found is handled; both branches break out of the
            // loop.
            if( screen instanceof DoctorListScreen) {
                DoctorListScreen doctorList = (DoctorListScreen) screen;
                if (null != response.getRedirectUrl()) {
                    // A redirect URL containing edit takes this branch: the list entry is
                    // refreshed from the response JSON, and 100 ms later popScreen is called with
                    // that list screen's name.
                    if( response.getRedirectUrl().contains("edit") ) {
                        doctorList.updateDoctor(response.responseJson);
                        activity.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.navigationController.popScreen(true, false, screen.screenData.name);
                            }
                        }, 100);
                        break;
                    }
                }
                // otherwise remove the doctor from the list
                doctorList.removeDoctor(this.selectedData);
                break;
            }
        }
    }

    @Override
    public FormParams buildRequestParams(){
        // adjust params
        FormParams result = super.buildRequestParams();
        if (null == this.provider) {
            // Without a built provider, the base parameters go out unchanged.
            return result;
        }
        // add specialty
        if (result.params.containsKey("provider_specialties.0.provider_taxonomy_cd")) {
            if (null != this.provider.specialities && this.provider.specialities.size() > 0) {
                // The specialty ID is sent only if the form includes a taxonomy code and the
                // provider has at least one specialty. It is the primary specialty ID, not the ID
                // of the last specialty used to pre-select the option.
                result.params.put("provider_specialties.0.provider_specialty_id", this.provider.primarySpecialityID);
            }
        }
        // add phone IDs
        if (null != this.provider.phoneNumberID && !this.provider.phoneNumberID.isEmpty()) {
            // The phone record ID is sent whenever the provider has a non-empty one.
            result.params.put("phone_faxes.0.party_phone_fax_id", this.provider.phoneNumberID);
        }
        // add fax IDs
        if (null != result.params.get("phone_faxes.1.phone_number") && !((String)result.params.get("phone_faxes.1.phone_number")).isEmpty()) {
            // there is a fax number
            if ( null != this.provider.faxNumberID && !this.provider.faxNumberID.isEmpty()) {
                // The fax record ID is sent only when the submitted fax number is non-empty, so a
                // fax field left as an empty string sends no fax ID even if the provider had one.
                result.params.put("phone_faxes.1.party_phone_fax_id", this.provider.faxNumberID);
            }
        }
        return result;
    }
}
