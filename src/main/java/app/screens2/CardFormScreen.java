package app.screens2;

import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

import app.base.BillingFormScreen;

/**
 * Billing form for a card, binding the base form's fields to this screen's field names.
 */
public final class CardFormScreen extends BillingFormScreen {
    @Override
    public void bindFormFields(Screen screen) {
        this.firstNameField = (FormFieldView) this.formFields.get("first_nm");
        this.lastNameField = (FormFieldView) this.formFields.get("last_nm");
        // The card number field is looked up by its masked name, so the stored value shown there
        // is masked.
        this.cardNumberField = (FormFieldView) this.formFields.get("masked_card_number");
        this.expMonthField = (FormFieldView) this.formFields.get("exp_month");
        this.expYearField = (FormFieldView) this.formFields.get("exp_year");
        this.address1Field = (FormFieldView) this.formFields.get("address1");
        this.address2Field = (FormFieldView) this.formFields.get("address2");
        this.cityField = (FormFieldView) this.formFields.get("city");
        this.stateField = (FormFieldView) this.formFields.get("state");
        this.zipField = (FormFieldView) this.formFields.get("zip");
        addScanCardButton();
    }

    @Override
    public void onApiResponse(ApiResponse apiResponse) {
        // After the base class handles the response, the controller is asked to refresh the
        // current screen.
        super.onApiResponse(apiResponse);
        this.activity.controller.updateScreen(true, false, null);
    }
}
