/*
 * Collects dosage, frequency and an on/off status for one medication and reports them to the
 * caller's medicine listener; the medication's name and codes come from a JSON object passed as
 * screen data. Binding attaches the save routine to the add button. Saving validates first,
 * notifies the delegate, and then dismisses the modal after a short delay.
 */
package app.screens2;

import android.view.View;

import app.base.BaseScreen;
import app.ui.AppUtils;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.SwitchFieldView;

import org.json.JSONObject;

/**
 * Screen for entering one medication; on submit it reports it to a
 * MedicationAllergyScreen.MedicineSelectListener delegate and returns to "MyMedicalHistory".
 */
public final class MedicationScreen extends BaseScreen {

    /**
     * Runs only from the add-button click; a failed validation leaves the screen open and the
     * listener untouched.
     */
    private void saveMedication() {
        AppUtils.hideKeyboard(activity);
        // check validation
        if (false == this.validate()) return;

        // read medication items
        View view;
        // med dosage
        String medDosage = "";
        view = this.fieldViews.get("medication_dosage");
        if( null != view && ( view instanceof FormFieldView ) ) {
            medDosage = ((FormFieldView) view).getText();
        }
        // med frequency
        String medFrequency = "";
        view = this.fieldViews.get("medication_frequency");
        if( null != view && ( view instanceof FormFieldView ) ) {
            medFrequency = ((FormFieldView) view).getText();
        }
        // med frequency field value
        String medFrequencyValue = "";
        // Reuses the frequency view from the lookup above, so the frequency field yields both its
        // displayed text and its underlying field value.
        if( null != view && ( view instanceof FormFieldView ) ) {
            medFrequencyValue = ((FormFieldView) view).getFieldValue();
        }
        // med toggle
        boolean medToggle = false;
        view = this.fieldViews.get("statusQuestion");
        if( null != view && ( view instanceof SwitchFieldView ) ) {
            medToggle = ((SwitchFieldView)view).isSwitchOn();
        }
        // read screen data
        String name="", code="", code_type="";
        // Without a JSONObject in screen_data, name, code and code_type are all sent as empty
        // strings.
        Object dataObj = screenData.data.get("screen_data");
        if (null != dataObj && dataObj instanceof JSONObject) {
            JSONObject json = (JSONObject)dataObj;
            name = json.optString("name");
            code = json.optString("code");
            code_type = json.optString("code_type");
        }
        // notify listener and switch to medical history screen
        Object delegate = screenData.delegate;
        // In the argument order, the frequency value comes before its display text, the reverse of
        // the order in which they are read above.
        if (null != delegate && delegate instanceof MedicationAllergyScreen.MedicineSelectListener) {
            ((MedicationAllergyScreen.MedicineSelectListener)delegate).onMedicineSelected(name,code,code_type,medDosage,medFrequencyValue,medFrequency,medToggle);
        }
        // open next screen
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Dismissal waits 100 ms on the activity handler, after the listener has already
                // been called.
                MedicationScreen.this.activity.navigationController.dismissModal();
            }
        }, 100);
    }

    @Override
    public void bindScreen(final Screen screen) {
        super.bindScreen(screen);
        // add submit button listener
        View view = this.fieldViews.get("addButton");
        if( null != view )
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    MedicationScreen.this.saveMedication();
                }
            });
    }

}
