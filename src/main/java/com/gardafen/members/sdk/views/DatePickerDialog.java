package com.gardafen.members.sdk.views;

import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.data.FormField;

import app.base.BaseScreen;

/**
 * A date and time field ("formDateTimePicker"): a form text field whose input opens the date and
 * time picker. Its value is the picked date and time, and it is editable unless the field is
 * locked or view-only.
 */
public class DatePickerDialog extends FormFieldView {

    public DatePickerDialog(MainActivity2 activity, FormField field, BaseScreen controller) {
        // The option must be on the field before the superclass constructor runs, because that
        // constructor builds the input from the field's params.
        super(activity, withDatePicker(field), controller);
    }

    /** Marks the field as a date picker, so its input is the date and time picker. */
    private static FormField withDatePicker(FormField field) {
        // The check keeps the option from being added twice when the same field is built again.
        // The field passed in is changed in place.
        if (!field.params.contains("JalriRaOptionDatePicker")) {
            field.params.add("JalriRaOptionDatePicker");
        }
        return field;
    }
}
