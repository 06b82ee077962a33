/*
 * A form for entering one treatment inside a modal. bindScreen gives each switch cell a single "Y"
 * option before the base binding, refills fields from savedAnswers, and wires the footer
 * "addButton" to submitForm. submitForm validates that button field, collects every non-null field
 * value, hands the map to a TreatmentSelectionFragment modal delegate, hides the modal and clears
 * savedAnswers.
 */
package app.screens2;

import app.base.BaseScreen;
import app.ui.FormElement;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.SwitchFieldView;

import java.util.HashMap;

public final class TreatmentFormScreen extends BaseScreen {

    public HashMap<String, String> savedAnswers;
    public HashMap<String, Object> fieldValues;

    private FormField addButtonField;

    /**
     * When validation fails nothing is collected and the modal stays open. Without an addButton
     * field the form is submitted without validation.
     */
    public void submitForm() {
        // Validate add button
        if (addButtonField == null || validateField(addButtonField)) {
            HashMap<String, String> answers = new HashMap<>();
            for (FormField field : screenData.fields) {
                if (field.view instanceof FormElement) {
                    FormElement element = (FormElement) field.view;
                    if (element.getFieldValue() != null) {
                        // The cast needs each element value to be a String; fields whose value is
                        // null are left out of the map.
                        answers.put(field.name, (String) element.getFieldValue());
                    }
                }
            }
            // Any other delegate receives nothing, but the modal is still hidden.
            if (screenData.modalDelegate != null && (screenData.modalDelegate instanceof TreatmentSelectionFragment)) {
                ((TreatmentSelectionFragment) screenData.modalDelegate).addTreatmentField(answers);
            }

            activity.navigationController.hideModal(true);
            // Clearing empties the caller's map in place, so a later bind with that same map finds
            // nothing to refill.
            if (savedAnswers != null) {
                savedAnswers.clear();
            }
        }
    }

    @Override
    public void bindScreen(Screen screen) {

        // Give every switch cell a single "Y" option
        for (FormField field : screen.fields) {
            // Each switch field gets the text "Y" and one option whose name, value and text are
            // all "Y". This runs before super.bindScreen builds the views.
            if (field.type.equals("cellWithSwitch")) {
                field.text = "Y";
                FieldOption fo = new FieldOption();
                fo.field = field;
                fo.name = "Y";
                fo.value = "Y";
                fo.text = "Y";
                field.options.add(fo);
            }
        }

        super.bindScreen(screen);
        // Looked up only among the footer fields, not the main fields.
        addButtonField = FormField.getFieldByName(screen.footerFields, "addButton");

        if (addButtonField != null) {
            addButtonField.setOnActionListener(new ClickActionListener() {
                @Override
                public void onClick(FormField field) {
                    submitForm();
                }
            });
        }

        // Saved values are restored: text fields get the stored string, and switches turn on only
        // for "YES" or "Y". A non-empty map also changes the button title to the localized "Save
        // Treatment".
        if (savedAnswers != null && savedAnswers.size() > 0) {
            for (FormField field : screen.fields) {
                if (savedAnswers.containsKey(field.name)) {
                    if (field.view instanceof FormFieldView) {
                        ((FormFieldView) field.view).setTextValue(savedAnswers.get(field.name));
                    } else if (field.view instanceof SwitchFieldView) {
                        if (savedAnswers.get(field.name).equals("YES") || savedAnswers.get(field.name).equals("Y")) {
                            ((SwitchFieldView) field.view).setChecked(true);
                        } else {
                            ((SwitchFieldView) field.view).setChecked(false);
                        }
                    }
                }
            }

            // Set button text
            if (addButtonField != null) {
                addButtonField.title = SdkTracker.appTheme.localize("Save Treatment");
            }
        }
    }
}
