/*
 * Card billing form screen. Once the form's field views exist, it fills each inherited field slot
 * with the FormFieldView stored under its key in fieldViews and adds a scan-card button. After the
 * base class has handled an API response, the screen pops itself off the navigation stack.
 */
package app.screens2;

import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;

import app.base.BillingFormScreen;

public final class CardFormScreen extends BillingFormScreen {
    @Override
    public void onFieldsCreated(Screen screen) {
        this.firstNameField = (FormFieldView) this.fieldViews.get("first_nm");
        this.lastNameField = (FormFieldView) this.fieldViews.get("last_nm");
        this.cardNumberField = (FormFieldView) this.fieldViews.get("masked_card_number");
        this.expMonthField = (FormFieldView) this.fieldViews.get("exp_month");
        this.expYearField = (FormFieldView) this.fieldViews.get("exp_year");
        this.address1Field = (FormFieldView) this.fieldViews.get("address1");
        this.address2Field = (FormFieldView) this.fieldViews.get("address2");
        this.cityField = (FormFieldView) this.fieldViews.get("city");
        this.stateField = (FormFieldView) this.fieldViews.get("state");
        this.zipField = (FormFieldView) this.fieldViews.get("zip");
        addScanCardButton();
    }

    @Override
    public void onResponse(ApiResponse apiResponse) {
        super.onResponse(apiResponse);
        // Runs after super.onResponse, so the base class has processed the response before the
        // screen is removed.
        this.activity.navigationController.popScreen(true, false, null);
    }
}
