package app.screens2;

import app.base.BaseScreen;
import app.ui.SdkUtils;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.CheckboxFieldGroupView;

/**
 * onEnter - call base and pop the screen
 * buildSubmitData - process phone_faxes entries and set value for "hearing_impaired_orig" in params
 */
public final class HearingImpairedScreen extends BaseScreen
{
    /**
     * Screen::onEnter - call base, then pop the screen
     * @param response ApiResponse
     */
    @Override
    public void onResponse(final ApiResponse response)
    {
        super.onResponse(response);

        // pop this screen
        activity.navigationController.popScreen(true, false, null);
    }

    /**
     * BaseScreen::buildSubmitData - override to include "hearing_impaired_orig"
     * @return FormParams data used in hearing impaired api request
     */
    @Override
    public FormParams buildRequestParams()
    {
        // extract values from base class
        FormParams formParams = super.buildRequestParams();

        // process the "phone_faxes.0." entry
        formParams = SdkUtils.splitPhoneNumberDefault(formParams, "phone_faxes.0.");
        // process the "phone_faxes.1." entry
        formParams = SdkUtils.splitPhoneNumberDefault(formParams, "phone_faxes.1.");

        // check if "hearing_impaired" field is a field in the screen
        final FormField hearingImpairedField = FormField.getFieldByName(this.screenData.fields, "hearing_impaired");
        if (hearingImpairedField != null && hearingImpairedField.view != null)
        {
            // This cast assumes the hearing_impaired field's view is a CheckboxFieldGroupView.
            final CheckboxFieldGroupView checkboxFieldGroupView = (CheckboxFieldGroupView) hearingImpairedField.view;
            final Object fieldValue = checkboxFieldGroupView.getFieldValue();
            if( fieldValue != null )
            {
                // Only a non-null checkbox value is added.
                formParams.params.put("hearing_impaired_orig", fieldValue );
            }
        }

        return formParams;
    }
}
