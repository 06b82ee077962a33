/*
 * Collects one allergy from a form and hands it to the caller's allergy listener; the allergy is
 * either prefilled from a JSON object passed in as screen data or typed by hand. Binding wires the
 * add button to the save routine. Saving validates, reads the reactant, reaction and status
 * fields, notifies the delegate, and then closes the modal after a short delay.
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
 * Screen for entering one allergy; on submit it reports the allergy to a
 * MedicationAllergyScreen.AllergySelectListener delegate and returns to "MyMedicalHistory".
 */
public final class AllergyScreen extends BaseScreen {

    /**
     * Runs only from the add-button click, and returns without notifying anyone or closing the
     * screen if validation fails.
     */
    private void saveAllergy() {
        AppUtils.hideKeyboard(activity);
        // check validation
        if (false == this.validate()) return;
        // save allergies
        Object dataObj;
        // Stays true unless screen_data holds a JSONObject; crCode is only ever filled from that
        // object, so hand-typed entries send an empty code.
        boolean isEnteredByHand=true;
        String crCode="",crName="",reactantName="",allergyName = "";
        boolean status = false;

        // read allergyName
        View view = this.fieldViews.get("allergy_reactantName");
        // Screen data takes priority: when it is a JSONObject, the typed reactant field is ignored
        // entirely.
        dataObj = screenData.data.get("screen_data");
        if (null != dataObj && dataObj instanceof JSONObject) {
            JSONObject json = (JSONObject) dataObj;
            isEnteredByHand = false;
            reactantName = json.optString("name");
            crCode = json.optString("code");
        } else if ( null != view && ( view instanceof FormFieldView ) ) {
            final FormFieldView fieldView = (FormFieldView) view;
            allergyName = fieldView.getFieldValue();
            reactantName = fieldView.getText();
        }
        // read reaction
        view = this.fieldViews.get("allergy_reaction");
        if( null != view && ( view instanceof FormFieldView ) ) {
            crName = ((FormFieldView) view).getText();
        }
        // read status
        view = this.fieldViews.get("statusQuestion");
        if( null != view && ( view instanceof SwitchFieldView ) ) {
            status = ((SwitchFieldView) view).isSwitchOn();
        }
        // Selected entries never set allergyName, so it falls back to the reactant name; for
        // screen data {name: Pollen, code: P1}, both names become Pollen and crCode is P1.
        if (allergyName.isEmpty()) allergyName = reactantName;
        Object delegate = screenData.delegate;
        if (null != delegate && delegate instanceof MedicationAllergyScreen.AllergySelectListener) {
            // the listener is told whether the allergy came from the screen data
            ((MedicationAllergyScreen.AllergySelectListener) delegate).onAllergySelected(allergyName, reactantName, crCode, crName, !isEnteredByHand, status);
        }
        // open next screen
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AllergyScreen.this.activity.navigationController.dismissModal();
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
                    AllergyScreen.this.saveAllergy();
                }
            });
    }

}
