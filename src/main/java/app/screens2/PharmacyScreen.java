package app.screens2;

import android.text.TextUtils;
import android.view.View;

import app.base.BaseScreen;
import app.ui.JsonCallback;
import app.ui.PharmacyAddressFormatter;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.FormFieldView;

/**
 * checks "state_province" of the manual pharmacy matches the visit state
 */
public final class PharmacyScreen extends BaseScreen
{
    /**
     * validateField - verify that the selected pharmacy is in the visit state
     * @return boolean true if pharmacy verification is successful
     */
    @Override
    public boolean validateField(final FormField field)
    {
        // validation is successful if base class validation is successful
        if(super.validateField(field))
        {
            // get pharmacy "state_province" from named views
            View view = this.fieldViews.get("manual_pharmacy.address.state_province");
            // The state check only runs when the state view is a FormFieldView. Otherwise the
            // pharmacy is accepted.
            if(view instanceof FormFieldView)
            {
                final String member_state = ((FormFieldView) view).getFieldValue();

                // get visit state from params
                Object pharmacy_state = this.formParams.params.get("state");
                // only checked when param is set
                if(pharmacy_state != null && !TextUtils.equals(member_state, pharmacy_state.toString()))
                {
                    // not in state, show error
                    String message = SdkTracker.appTheme.localize("The pharmacy you select must be in the same state as your visit.");
                    // With a voice assistant enabled, the message is wrapped in the "1 of 1: %s"
                    // format.
                    if(SdkTracker.isVoiceAssistantEnabled())
                    {
                        // prefix with 1 of 1 if voice assistant enabled
                        message = SdkTracker.appTheme.localize("1 of 1: %s", message);
                    }

                    this.showError(message);
                    return false;
                }
            }

            // valid if state matches
            view = this.fieldViews.get("manual_pharmacy.pharmacy_nm" );
            // Views that are missing or not FormFieldView contribute empty strings to the
            // formatted address.
            final String pharmacy_nm = view instanceof FormFieldView ? ((FormFieldView) view).getText() : "";

            view  = this.fieldViews.get("manual_pharmacy.phone.phone_number" );
            final String phone_number = view instanceof FormFieldView ? ((FormFieldView) view).getText() : "";

            view  = this.fieldViews.get("manual_pharmacy.address.address_line1" );
            final String address_line1 = view instanceof FormFieldView ? ((FormFieldView) view).getText() : "";

            view  = this.fieldViews.get("manual_pharmacy.address.city" );
            final String city = view instanceof FormFieldView ? ((FormFieldView) view).getText() : "";

            // This reads getText, while the check above used getFieldValue from the same view.
            view  = this.fieldViews.get("manual_pharmacy.address.state_province" );
            final String state = view instanceof FormFieldView ? ((FormFieldView) view).getText() : "";

            view  = this.fieldViews.get("manual_pharmacy.address.postal" );
            final String postal = view instanceof FormFieldView ? ((FormFieldView) view).getText() : "";

            // The second address line is always passed as null.
            final String pharmacyString = PharmacyAddressFormatter.formatAddress(pharmacy_nm, address_line1, null, city, state, postal, phone_number );

            // store raw pharmacy view value for submit
            this.formParams.params.put("pharmacy_view", pharmacyString );
            return true;
        }

        return false;
    }

    /**
     * The pharmacy is added: the screen's delegate (the pharmacy list) takes the answer and the
     * search closes.
     */
    @Override
    public void onResponse(ApiResponse response)
    {
        super.onResponse(response);
        if (screenData.delegate instanceof JsonCallback)
        {
            ((JsonCallback) screenData.delegate).handle(response.responseJson);
            activity.navigationController.dismissModal();
        }
    }
}
