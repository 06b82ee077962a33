package app.screens2;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.DatePickerDialog;
import com.gardafen.members.sdk.views.FormFieldView;

import app.base.BaseScreen;

import java.util.HashSet;
import java.util.Set;

public final class SchedulingController extends BaseScreen {

    private String alternativeErrorText = "";

    private String getAlternativeErrorText() {
        // The screen's text is cached once it is non-empty, and the translated default is used
        // otherwise.
        if (alternativeErrorText.isEmpty() && screenData.data.containsKey("alternative_time_error_text")) {
            if (screenData.data.get("alternative_time_error_text").toString().isEmpty() == false)
                alternativeErrorText = (String) screenData.data.get("alternative_time_error_text");
        }
        if (alternativeErrorText.isEmpty()) alternativeErrorText = SdkTracker.appTheme.localize("Selected appointment times must be unique");
        // This prefix rewrites the cached field, so every later call with the voice assistant on
        // wraps the text again.
        if (SdkTracker.isVoiceAssistantEnabled()) alternativeErrorText = SdkTracker.appTheme.localize("1 of 1: %s", alternativeErrorText);
        return alternativeErrorText;
    }

    @Override
    public boolean validate() {
        boolean result = super.validate();
        if (result) {// additional client-side validation
            Set<String> values = new HashSet<>();
            // Distinct string values are gathered from every date picker field named
            // "requested_dates.*".
            for (FormField formField : this.screenData.fields) {// collect the selected values of all fields whose keys contain requested_dates
                if (formField.name.contains("requested_dates.")) {// all dates must be unique
                    if (fieldViews.containsKey(formField.name) && fieldViews.get(formField.name) instanceof FormFieldView) {
                        FormFieldView dateTimePickerView = (FormFieldView) fieldViews.get(formField.name);
                        if (dateTimePickerView.getFieldValue() instanceof String) values.add((String) dateTimePickerView.getFieldValue());
                    }
                }
            }
            // Validation passes only with exactly 3 distinct dates. Duplicates, empty pickers, or
            // more or fewer than three fields all fail.
            if (values.size() != 3) {
                activity.showError(getAlternativeErrorText());
                result = false;
            }
        }
        return result;
    }

    @Override
    public void bindScreen(Screen screen) {
        for (FormField formField : screen.fields) {
            if (formField.name.equals("communication_method")) {
                if (formField.params != null && formField.params.contains("JalriRaOptionLocked")) {
                    // The lock is cleared first so a stale lock from an earlier load never sticks
                    // once phone_only is unset.
                    formField.params.remove("JalriRaOptionLocked");
                }
                // phone_only must be a Boolean true. A string "true" or a missing key selects
                // video instead.
                if (formParams.params.containsKey("phone_only") && formParams.params.get("phone_only") instanceof Boolean && (Boolean) formParams.params.get("phone_only")) {// force phone option
                    for (FieldOption fieldOption : formField.options) {
                        // Option names are compared in upper case, so "Video" and "video" both
                        // match.
                        if (fieldOption.name.toUpperCase().equals("VIDEO")) {
                            fieldOption.selected = false;
                        } else if (fieldOption.name.toUpperCase().equals("PHONE")) {
                            fieldOption.selected = true;
                        }
                    }
                    formField.params.add("JalriRaOptionLocked");// flag this field as locked, so we can detect and remove the down arrow indicator
                } else {// otherwise ensure phone is unselected, video is selected
                    for (FieldOption fieldOption : formField.options) {
                        if (fieldOption.name.toUpperCase().equals("VIDEO")) {
                            fieldOption.selected = true;
                        } else if (fieldOption.name.toUpperCase().equals("PHONE")) {
                            fieldOption.selected = false;
                        }
                    }
                }
            }
        }
        super.bindScreen(screen);// call this after iterating through the fields, so the mutated field objects are rendered
        for (FormField formField : screen.fields) {
            // The view exists only after super.onFieldsLoaded, so the arrow is removed in this
            // second pass.
            if (formField.name.equals("communication_method") && formField.params.contains("JalriRaOptionLocked")) {
                ((FormFieldView) formField.view).removeDownArrow();// remove the down arrow so that user cannot change communication method
            }
        }
    }

    @Override
    public void onResponse(ApiResponse response) {// dismiss the modal, if one is displayed, when receiving a response
        // Runs before the base handling, so the response is shown on the underlying screen rather
        // than inside the modal.
        if (activity.navigationController.hasModal()) activity.navigationController.dismissModal();
        super.onResponse(response);
    }

    @Override
    public void onFieldSelected(FormField field) {
        if (!field.type.equals("formDateTimePicker")) {// its not a date time picker
            super.onFieldSelected(field);
        } else if (((DatePickerDialog) field.view).isEditable()) {// its a date time picker, call onFieldSelected only if its editable
            super.onFieldSelected(field);
        }
        // else do nothing
    }

    @Override
    public FormParams buildRequestParams() {
        final FormParams result = super.buildRequestParams();
        // Both delivery params are sent only when communication_method is present and non-empty.
        if (result.params.containsKey("communication_method") && (result.params.get("communication_method").toString().isEmpty() == false)) {
            result.params.put("mode_of_delivery", "Scheduled");// flag mode of delivery as scheduled when communication method is set
            result.params.put("method_of_delivery", result.params.get("communication_method").toString());
        }
        return result;
    }
}
