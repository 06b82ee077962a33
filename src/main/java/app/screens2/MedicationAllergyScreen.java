/*
 * Lets the user edit lists of medications and allergies, add new entries through modal search
 * screens, and warns before leaving with unsaved edits. When the screen is bound, it counts the
 * existing medicine and allergy fields, takes their name prefixes, wires the two add links, and
 * saves the field values as a baseline for later comparison. The modal screens report a choice
 * through medicineListener or allergyListener. Each listener builds a new FormField under the next
 * numbered key and adds hidden submit values to formParams. It then leaves the field in
 * pendingField, and onActivityEvent inserts that field below its add link. Back presses compare
 * the current values with the baseline and may show a discard dialog, and a submit response either
 * closes the modal or pops the screen.
 */
package app.screens2;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import accessibility.FormTextLabelAccessibility;

import app.activity.ActivityExtra;
import app.activity.ActivityType;
import app.base.BaseScreen;
import app.res.ItemIds;
import app.res.ViewIds;
import app.ui.FormElement;
import app.ui.FormFieldUtils;
import app.ui.SdkUtils;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import formfields.FormFieldView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MedicationAllergyScreen extends BaseScreen
{

    /**
     * Shows the options dialog with two type choices, "Drug" and "Food/Other". With the voice
     * assistant on, the user picks a type and then taps a confirm button. Otherwise, tapping a
     * radio button acts at once.
     */
    private void showAddAllergyDialog()
    {
        Dialog alertDialog = activity.createOptionsDialog();
        // The dialog is shown before its views are looked up, so the lookups run against its
        // created content.
        alertDialog.show();
        TextView title = (TextView) alertDialog.findViewById(ItemIds.addAllergyTitle);
        title.setText(SdkTracker.appTheme.localize("Add new allergy"));
        ViewCompat.setAccessibilityDelegate(title, new AccessibilityDelegateCompat()
        {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info)
            {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Marks the title as a heading, so accessibility services can announce it as one.
                info.setHeading(true);
            }
        });
        TextView cancelBtn = (TextView) alertDialog.findViewById(ItemIds.addAllergyCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.dismissDialog();
            }
        });
        // The radio buttons are built in code and added in order, so radioButton1 ("Drug") is the
        // first choice in the group.
        RadioGroup radioGroup = (RadioGroup) alertDialog.findViewById(ItemIds.addAllergyTypeGroup);
        RadioButton radioButton1 = SdkUtils.createRadioButton(activity);
        radioButton1.setText(SdkTracker.appTheme.localize("Drug"));
        radioGroup.addView(radioButton1);
        RadioButton radioButton2 = SdkUtils.createRadioButton(activity);
        radioButton2.setText(SdkTracker.appTheme.localize("Food/Other"));
        radioGroup.addView(radioButton2);

        if (SdkTracker.isVoiceAssistantEnabled()) {
            TextView confirmAddButton = (TextView) alertDialog.findViewById(ItemIds.addAllergyConfirm);
            // The confirm button appears only once a type is checked, so it cannot be tapped with
            // nothing selected.
            radioGroup.setOnCheckedChangeListener((gr, b) -> {
                setOtherLabelVisible(confirmAddButton, gr, b);
            });
            confirmAddButton.setOnClickListener(v -> {
                onTypeConfirmed(radioButton1, v);
            });
        } else {
            // Without the voice assistant, radioButton1 leads through onAddMedicineClicked to
            // openSearchAllergyModal, and radioButton2 leads through onAddAllergyClicked to
            // openAddOtherAllergyModal. This is the same pairing onTypeConfirmed uses.
            radioButton1.setOnClickListener(v -> {
                onAddMedicineClicked(v);
            });
            radioButton2.setOnClickListener(v -> {
                onAddAllergyClicked(v);
            });
        }
    }

    /**
     * Opens the medication search modal and routes its result to medicineListener. If the screen
     * cannot be loaded by name, nothing happens, and the source view is left unchanged.
     */
    private void openMedicationSearch(View view)
    {
        final BaseScreen screen = (SearchScreen)Screen.loadScreenByName(activity, "SearchMedicationModal");
        if (screen == null) {
            return;
        }

        // Records the tapped link view before the modal opens, so the screen knows which view
        // started the search.
        setSourceView(view);

        ((BaseScreen)screen).screenData.delegate = medicineListener;
        navigator.showModal(screen, null);

    }


    /**
     * Moves the icon of a link field by two dimension resources, converted to pixels. Fields whose
     * view is not a FormFieldView, or that have no image, are left as they are. The cast of the
     * layout params requires the image's parent to be a LinearLayout.
     */
    private void applyLinkIconMargins(FormField formField)
    {

        if (formField.view instanceof FormFieldView) {
            FormFieldView formFieldView = (FormFieldView)formField.view;
            View v = formFieldView.getImage();
            if (v != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
                layoutParams.leftMargin = activity.getResources().getDimensionPixelSize(ViewIds.linkIconMarginLeft);
                layoutParams.topMargin = activity.getResources().getDimensionPixelSize(ViewIds.linkIconMarginTop);
                v.setLayoutParams(layoutParams);
            }
        }

    }

    /**
     * Here b is the checked id that RadioGroup reports, which is -1 when the selection is cleared.
     * Any checked button shows the view, and a cleared group hides it with GONE, so it takes no
     * layout space.
     */
    private static void setOtherLabelVisible(TextView otherLabel, RadioGroup gr, int b) {
        if (b != -1) {
            otherLabel.setVisibility(View.VISIBLE);
        } else {
            otherLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the "Drug" choice to the allergy search modal and every other choice to the free-entry
     * allergy modal, then closes the options dialog.
     */
    private void onTypeConfirmed(RadioButton radioButton1, View v) {
        if (radioButton1.isChecked()) {
            openSearchAllergyModal();
        } else {
            openAddOtherAllergyModal();
        }

        activity.dismissDialog();
    }

    /**
     * Fills the given map with the current value of each FormElement view, keyed by field id. Null
     * values are skipped, so a field that becomes null drops out of the map instead of being
     * stored as null.
     */
    private void collectFieldValues(HashMap<String,Object> fieldValues)
    {
        for (String id: fieldViews.keySet())
        {
            View v = fieldViews.get(id);
            if (v instanceof FormElement) {
                FormElement fe = (FormElement)v;
                Object o = fe.getFieldValue();
                if (o != null) {
                    fieldValues.put(id, o);
                }
            }
        }
    }


    /**
     * Opens the allergy search modal with allergyListener as its delegate and closes the options
     * dialog. If the screen cannot be loaded, the method returns early and the dialog stays open.
     */
    private void openSearchAllergyModal()
    {
        final BaseScreen screen = Screen.loadScreenByName(activity, "SearchAllergyModal");
        if (screen == null) {
            return;
        }

        screen.screenData.delegate = allergyListener;
        navigator.showModal(screen, null);

        activity.dismissDialog();
    }

    /**
     * Works like openSearchAllergyModal, but loads the free-entry allergy screen. Both screens
     * report back through the same allergyListener.
     */
    private void openAddOtherAllergyModal()
    {
        final BaseScreen screen = Screen.loadScreenByName(activity, "AddAllergyOther");
        if (screen == null) {
            return;
        }

        screen.screenData.delegate = allergyListener;
        navigator.showModal(screen, null);

        activity.dismissDialog();
    }

    // Return true if there are unsaved changes.
    private boolean hasUnsavedChanges()
    {
        // The current values are gathered the same way as the baseline, so the two maps can be
        // compared entry by entry. For example, a field that held "Y" at bind time and now holds
        // "N" makes the entry sets differ. A field that turned null makes the sizes differ.
        HashMap<String,Object> newValues = new HashMap<>();
        collectFieldValues(newValues);

        // If the field contents have changed, we must have unsaved changes
        if (newValues.size() != initialValues.size()
                || !newValues.entrySet().equals(initialValues.entrySet())) {
            return true;
        }

        return false;
    }

    @Override
    public void onActivityEvent(ActivityType activityType, HashMap<ActivityExtra, Object> config)
    {
        // A choice reported by a modal only sets pendingField. The new row is inserted on the next
        // activity event, after the modal has returned.
        super.onActivityEvent(activityType, config);

        // Insert a newly added medicine or allergy below its 'add' link.
        if (pendingField != null && pendingAddLink != null) {
            insertField(pendingField, pendingAddLink);
            // Clearing pendingField stops the same row from being inserted again on later events.
            // pendingAddLink is kept, but it does nothing while pendingField is null.
            pendingField = null;
        }

    }

    /**
     * Offers OK and the dialog's cancel label. Only OK has an action: it turns on the loading
     * indicator and pops this screen. Cancel leaves the screen as it is.
     */
    public void confirmDiscardChanges()
    {
        ArrayList<FormField> options = new ArrayList<>();
        FormField okBtn = new FormField();
        okBtn.title = activity.getString(android.R.string.ok);
        okBtn.color = "green";
        okBtn.clickActionListener = new ClickActionListener()
        {
            @Override
            public void onClick(FormField formField) {
                activity.setLoading(true);
                navigator.popScreen(true, false, null);
            }
        };
        options.add(okBtn);

        activity.showDialog(SdkTracker.appTheme.localize("Are you sure you want to leave?"), null,
                SdkTracker.appTheme.localize("All your changes will be discarded if you don't save"),
                activity.getResources().getString(android.R.string.cancel), options, false, null);
    }

    @Override
    public void bindScreen(Screen screen)
    {
        // fieldViews is read only after super.bindScreen has run. The baseline is taken at the
        // very end, after the add links are wired.
        super.bindScreen(screen);

        // Find the key prefixes and the counts of the existing medications and allergies.
        for (Map.Entry<String, View> field : fieldViews.entrySet()) {
            if (!(field.getValue() instanceof FormElement)) {
                continue;
            }
            FormField formField = ((FormElement) field.getValue()).getField();

            // The params flags on each field decide which list it counts toward. Fields with
            // neither flag are ignored.
            if (formField.params.contains("JalriRaOptionIsMedicine")) {
                medicineCount++;
                // Try to construct the prefix ID for the medicine. We expect the names to be "xxxx.N.yyyy"
                String[] names = formField.name.split("\\.");
                if (names.length >= 2) {
                    medicineKey = names[0] + "." + names[1];
                } else {
                    medicineKey = "medication";
                }
            } else if (formField.params.contains("JalriRaOptionIsAllergy")) {
                allergyCount++;
                // Try to construct the prefix ID for the allergy. We expect the names to be "xxxx.N.yyyy"
                String[] names = formField.name.split("\\.");
                if (names.length >= 2) {
                    allergyKey = names[0] + "." + names[1];
                } else {
                    allergyKey = "allergy";
                }
            }
        }

        // Walks the screen's field list, not fieldViews, so each add link is found by its field
        // name.
        for (FormField formField : screen.fields) {
            if (formField.name.equals("addMedicineLink")) {
                addMedicineField = formField;
                if (formField.view != null && formField.view instanceof FormElement) {

                    formField.accessibilityLabel = SdkTracker.appTheme.localize("Add new medication");
                    applyLinkIconMargins(formField);

                    FormElement formElement = (FormElement) formField.view;
                    FormField form = formElement.getField();
                    // The click handler goes on the FormField held by the view, which is the
                    // object the view reads when tapped.
                    form.clickActionListener = new ClickActionListener()
                    {

                        @Override
                        public void onClick(FormField clickedField)
                        {

                            // The event is logged only when a theme is set. After that, the tap
                            // always opens the search, whether or not logging ran.
                            if (SdkTracker.appTheme != null)
                                SdkTracker.appTheme.logEvent2("Add Medicine", screenData.name, "");


                            openMedicationSearch(formField.view);
                        }

                    };
                }
            } else if (formField.name.equals("addAllergyLink")) {
                addAllergyField = formField;
                // Unlike the medicine link, this branch checks only for a non-null view before
                // casting it to FormElement.
                if (formField.view != null) {

                    formField.accessibilityLabel = SdkTracker.appTheme.localize("Add new allergy");
                    applyLinkIconMargins(formField);

                    FormElement formElement = (FormElement) formField.view;
                    FormField form = formElement.getField();
                    form.clickActionListener = new ClickActionListener()
                    {

                        @Override
                        public void onClick(FormField clickedField)
                        {
                            if (SdkTracker.appTheme != null)
                                SdkTracker.appTheme.logEvent2("Add Allergy", screenData.name, "");

                            showAddAllergyDialog();
                        }
                    };
                }
            } else if (formField.name.equals("downloadCCR")) {

                // The download link gets the label accessibility delegate only when it has a
                // tappable link and a FormTextLabelTextView. The supplier passed in always returns
                // true.
                if (FormFieldUtils.hasTappableLink(formField) && formField.view instanceof FormTextLabelTextView) {
                    ViewCompat.setAccessibilityDelegate(formField.view, new FormTextLabelAccessibility((FormTextLabelTextView) formField.view, formField, () -> true));
                }
            }
        }

        // The baseline is stored in initialValues, and hasUnsavedChanges compares against it on
        // back presses.
        collectFieldValues(initialValues);
    }

    @Override
    public void onResponse(ApiResponse response)
    {
        // Removes this screen's data from the screen manager before the base class handles the
        // response.
        SdkTracker.screenManager.removeScreen(screenData);

        super.onResponse(response);

        if (activity.navigationController.hasModal()) {
            BaseScreen browseScreen = activity.navigationController.getTopScreen();
            if (browseScreen != null) {
                // Only a top screen with one of these two names gets the same response to refresh
                // its data. The modal is dismissed in every case.
                if (browseScreen.screenData.name.equals("ConsultationMembers") || browseScreen.screenData.name.equals("MyGardafen")) {
                    // Repopulate the data
                    browseScreen.onResponse(response);
                }
            }

            activity.navigationController.dismissModal();
        } else {
            // Go back when redirected to the health record update
            if (response.redirectUrl != null
                    && (
                    response.redirectUrl.endsWith("screens/ehr/update")
            )) {
                activity.navigationController.popScreen(true, false, null);
            }
        }
    }


    private void onAddMedicineClicked(View view) {
        openSearchAllergyModal();
    }

    private void onAddAllergyClicked(View view)
    {
        openAddOtherAllergyModal();
    }

    /**
     * Returning false hands the back press to the default handling, so a screen with no changes
     * closes at once.
     */
    @Override
    public boolean onBackPressed()
    {
        // Returning true keeps this screen open while the discard dialog is shown. The dialog's
        // OK button is what navigates back.
        if (hasUnsavedChanges()) {
            confirmDiscardChanges();
            // Return true, because we're not quitting this controller
            return true;
        }

        return false;
    }

    /**
     * Turns off the loading indicator that the discard dialog's OK action turned on.
     */
    @Override
    public void hideLoading()
    {
        activity.setLoading(false);
    }


    /**
     * Empty until bindScreen finds a medicine field. While it is empty, a new medicine is never
     * marked "JalriRaOptionIsLast", and its names start with ".".
     */
    private String medicineKey = "";
    private String allergyKey = "";
    private FormField addMedicineField;            // Used when we have a medicine change, and insert it after the "Add Medicine" link
    private FormField addAllergyField;             // Used when we have a allergy change, and insert it after the "Add Allergy" link
    /**
     * Holds the row built by a listener until onActivityEvent inserts it below pendingAddLink.
     */
    private FormField pendingField;
    private FormField pendingAddLink;
    // Counts of the allergies and medicines, used to number the keys of newly added items.
    private int allergyCount;
    /**
     * Starts at the number of medicine fields found in bindScreen and goes up by one per added
     * medicine. For example, with two existing items, the next keys use index 2, then 3.
     */
    private int medicineCount;

    /**
     * Values captured at the end of bindScreen, used as the reference for hasUnsavedChanges.
     */
    private HashMap<String,Object> initialValues = new HashMap<>();

    public interface MedicineSelectListener
    {
        /**
         * Called by the medication search modal with the chosen drug's details. The boolean
         * decides whether the new row starts as "Currently taking" or "Not currently taking".
         */
        void onMedicineSelected(String medicineName, String medicineCode, String medicineTypeCode, String medicineQuantity, String medicineFrequency, String medicineStrength, boolean isSelocted);
    }

    /**
     * Builds one medicine row and the hidden submit values that go with it, all numbered with the
     * current medicineCount.
     */
    private MedicineSelectListener medicineListener = new MedicineSelectListener()
    {
        @Override
        public void onMedicineSelected(String medicineName, String medicineCode, String medicineTypeCode, String medicineQuantity, String medicineFrequency, String medicineStrength, boolean isSelocted)
        {

            ArrayList<String> formFields = new ArrayList<>();

            // A medicine that was not selected as currently taking is flagged
            // "JalriRaOptionIsInactive".
            if (!isSelocted) {
                formFields.add("JalriRaOptionIsInactive");
            }

            if (!medicineKey.isEmpty()) {
                // When a view is registered under the prefix key itself, clearLastFlag runs on
                // that key and the new row takes the "JalriRaOptionIsLast" flag.
                if (fieldViews.containsKey(medicineKey)) {
                    clearLastFlag(medicineKey);
                    formFields.add("JalriRaOptionIsLast");
                }
            }
            formFields.add("JalriRaOptionIsMedicine");

            // With medicineKey "medication.2" and medicineCount 3, the name is
            // "medication.2.3.actively_taking_flg".
            String actively_taking_flg_name = medicineKey + "." + medicineCount + ".actively_taking_flg";
            FormField medField = new FormField();
            medField.params = formFields;
            medField.name = actively_taking_flg_name;
            medField.title = medicineName;
            // The subtitle joins quantity and strength, so "30" and "10 mg" display as "30, 10
            // mg".
            medField.text = medicineQuantity + ", " + medicineStrength;
            medField.type = "cellWithSubtitle";

            // Exactly one of the two options is selected, matching the reported flag. Its value is
            // "Y" or "N".
            FieldOption trueOption = new FieldOption();
            trueOption.text = SdkTracker.appTheme.localize("Currently taking");
            trueOption.name = "Y";
            trueOption.value = "Y";
            trueOption.selected = isSelocted;
            medField.options.add(trueOption);

            FieldOption falseOption = new FieldOption();
            falseOption.text = SdkTracker.appTheme.localize("Not currently taking");
            falseOption.name = "N";
            falseOption.value = "N";
            falseOption.selected = !isSelocted;
            medField.options.add(falseOption);

            String drug_nm = medicineKey + "." + medicineCount + ".drug_nm";
            String drug_quantity = medicineKey + "." + medicineCount + ".drug_quantity";
            String drug_frequency = medicineKey + "." + medicineCount + ".drug_frequency";
            String drug_type_name = medicineKey + "." + medicineCount + ".drug_type";
            String drug_cd_name = medicineKey + "." + medicineCount + ".drug_cd";
            String drug_type_cd_name = medicineKey + "." + medicineCount + ".drug_type_cd";
            // The drug details are sent as request parameters rather than as visible fields, and
            // they share the row's key prefix and index.
            formParams.params.put(drug_nm, medicineName);
            formParams.params.put(drug_cd_name, medicineCode);
            formParams.params.put(drug_type_cd_name, medicineTypeCode);
            formParams.params.put(drug_quantity, medicineQuantity);
            formParams.params.put(drug_frequency, medicineFrequency);
            formParams.params.put(drug_type_name, "medication");
            // The count goes up only after every name for this item is built, so the row and its
            // parameters share one index.
            medicineCount++;

            pendingField = medField;
            pendingAddLink = addMedicineField;

        }
    };

 //---------------------------------------------------------------

    public interface AllergySelectListener
    {
        void onAllergySelected(String allergicTo, String description, String ndcCode, String drugName, boolean isDrug, boolean isSelected);
    }

    /**
     * Builds one allergy row and its submit values, the same way medicineListener does, but with
     * allergyKey and allergyCount.
     */
    private AllergySelectListener allergyListener = new AllergySelectListener() {
        @Override
        public void onAllergySelected(String allergicTo, String description, String ndcCode, String drugName, boolean isDrug, boolean isSelected)
        {
            ArrayList formFields = new ArrayList<String>();

            if (!isSelected) {
                formFields.add("JalriRaOptionIsInactive");
            }

            if (!allergyKey.isEmpty()) {
                if (fieldViews.containsKey(allergyKey)) {
                    clearLastFlag(allergyKey);
                    formFields.add("JalriRaOptionIsLast");
                }
            }

            formFields.add("JalriRaOptionIsAllergy");

            // With allergyKey "allergy.0" and allergyCount 1, the name is
            // "allergy.0.1.current_allergy_flg".
            String current_allergy_flg_name = allergyKey + "." + allergyCount + ".current_allergy_flg";
            FormField allergyField = new FormField();
            allergyField.params = formFields;
            allergyField.name = current_allergy_flg_name;
            allergyField.title = description;
            allergyField.text = drugName;
            allergyField.type = "cellWithSubtitle";

            FieldOption trueOption = new FieldOption();
            trueOption.text = SdkTracker.appTheme.localize("Still allergic");
            trueOption.name = "Y";
            trueOption.value = "Y";
            trueOption.selected = isSelected;
            allergyField.options.add(trueOption);

            FieldOption falseOption = new FieldOption();
            falseOption.text = SdkTracker.appTheme.localize("No longer allergic");
            falseOption.name = "N";
            falseOption.value = "N";
            falseOption.selected = !isSelected;
            allergyField.options.add(falseOption);

            // Only drug allergies send a type code and the given ndcCode. Other allergies send
            // just the reactant, reaction and type.
            if (isDrug) {

                String allergy_type_cd_name = allergyKey + "." + allergyCount + ".allergy_type_cd";
                String allergy_cd_name = allergyKey + "." + allergyCount + ".allergy_cd";
                formParams.params.put(allergy_type_cd_name, "ALLERGY_REMEDY");
                formParams.params.put(allergy_cd_name, ndcCode);
            }

            String reactant_name = allergyKey + "." + allergyCount + ".reactant";
            String reaction_name = allergyKey + "." + allergyCount + ".reaction";
            String allergy_type_name = allergyKey + "." + allergyCount + ".allergy_type";
            formParams.params.put(reactant_name, allergicTo);
            formParams.params.put(reaction_name, drugName);
            // Every allergy that is not a drug is sent with the type "Food".
            formParams.params.put(allergy_type_name, isDrug ? "Drug" : "Food");
            allergyCount++;

            // Aiming the insertion at the allergy link places the new row under the allergy list
            // on the next activity event.
            pendingField = allergyField;
            pendingAddLink = addAllergyField;
        }
    };
}
