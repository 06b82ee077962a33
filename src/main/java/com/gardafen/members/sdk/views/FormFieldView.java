package com.gardafen.members.sdk.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.field.container.BaseTextFieldContainer;
import com.gardafen.members.sdk.views.form.text.field.container.DateTimePickerField;
import com.gardafen.members.sdk.views.form.text.field.container.DeactivatedListener;
import com.gardafen.members.sdk.views.form.text.field.container.DropDownField;
import com.gardafen.members.sdk.views.form.text.field.container.DropDownField2;
import com.gardafen.members.sdk.views.form.text.field.container.EditTextActionListener;
import com.gardafen.members.sdk.views.form.text.field.container.EditTextCallbacks;
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer;
import com.gardafen.members.sdk.views.form.text.field.container.IntervalControl;
import com.gardafen.members.sdk.views.form.text.field.container.LoadingField;

import app.base.BaseScreen;
import app.res.ViewIds;
import app.ui.AppUtils;
import app.ui.CallbackListener;
import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.FormFieldUtils;
import app.ui.PulseColors;
import app.ui.ValidatableField;
import app.ui.form.FormScreenBuilder;
import fieldvalidation.FieldHints;
import fieldvalidation.FieldValidatorKt;
import fieldvalidation.TextFieldFactory;

/**
 * A form text field ("formTextField"): the title above, the input container that the field's
 * options pick (plain text, dropdown, date or time picker, phone number with country, card
 * number, text area), the helper text and the error text below. The value sent is the
 * container's value.
 */
public class FormFieldView extends LinearLayout implements FormElement, ValidatableField {

    /**
     * The state of the whole field as the form shows it: idle, or in error with a message under
     * the field.
     */
    public abstract static class FormStatus {
        /**
         * One shared instance stands for every field that is not in error.
         */
        public static final FormStatus Idle = new FormStatus() {
        };

        /** In error, with the message shown under the field. */
        public static final class ErrorStatus extends FormStatus {
            /**
             * May be null or empty. The input is then marked in error, but no text is shown.
             */
            public final String message;

            public ErrorStatus(String message) {
                this.message = message;
            }
        }
    }

    private final FormField field;
    private final TextView titleView;
    private final FieldContainer formContainer;
    private final TextView helperTextView;
    private final TextView errorView;
    private CharacterCountView characterCountView;
    /**
     * Every field starts Idle.
     */
    private FormStatus formStatus = FormStatus.Idle;
    /**
     * Kept from setErrorMessage until setErrorStatus(true) shows it.
     */
    private String errorMessage;
    private OnClickListener clickListener;

    public FormFieldView(MainActivity2 activity, FormField field, BaseScreen controller) {
        super(activity);
        this.field = field;
        setOrientation(VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(activity);
        titleView.setTextColor(PulseColors.resolveColor(activity, "darkGray"));
        FontStyle.setFont(titleView, FontFactory.fieldTitleLabelFont());
        // A title made only of spaces counts as none and hides the title view.
        if (field.title != null && !field.title.trim().isEmpty()) {
            titleView.setText(field.title);
        } else {
            titleView.setVisibility(GONE);
        }
        addView(titleView);

        // The factory picks the input type from the field's options and hands this view to it as
        // host.
        formContainer = TextFieldFactory.INSTANCE.createField(field, activity, this, controller);
        addView((View) formContainer);
        // Links the title to the input, so screen readers read the title as the input's label.
        titleView.setLabelFor(((View) formContainer).getId());

        helperTextView = new TextView(activity);
        FontStyle.setFont(helperTextView, FontFactory.fieldBodyFont());
        helperTextView.setTextColor(PulseColors.resolveColor(activity, "darkGray"));
        String helper = FieldHints.INSTANCE.getHelperText(field, activity);
        if (helper != null && !helper.isEmpty()) {
            helperTextView.setText(helper);
        } else {
            helperTextView.setVisibility(GONE);
        }
        addView(helperTextView);

        // Added before the error view, so the order is title, input, helper, counter, error.
        if (field.params.contains("JalriRaOptionShowCharacterCounter")) {
            addCharacterCounter(activity);
        }

        errorView = new TextView(activity);
        FontStyle.setFont(errorView, FontFactory.errorFont());
        errorView.setTextColor(PulseColors.getErrorTextColor(activity));
        errorView.setVisibility(GONE);
        addView(errorView);

        // The input views register themselves on the field; the field's view is this host.
        field.view = this;
    }

    /**
     * Builds the field view for a field, as the screen builder does, and adds it to root.
     */
    public static boolean addToRoot(MainActivity2 activity, ViewGroup root, FormField field, int index, BaseScreen controller) {
        FormFieldView view = new FormFieldView(activity, field, controller);
        FormScreenBuilder.FieldViewHelper helper = FormScreenBuilder.helper;
        // The caller gets the result of the add. Margins are applied even if it failed.
        boolean added = helper.addFieldToGroup(activity, root, index, view, field);
        helper.applyFieldMargins(activity, field);
        return added;
    }

    /** A field view for a field that no screen holds, for example an entry a form adds. */
    public static FormFieldView createFromField(MainActivity2 activity, FormField field, BaseScreen controller) {
        return new FormFieldView(activity, field, controller);
    }

    /** A free-text entry holding value, titled with the placeholder ("Please Describe" without one). */
    public static FormFieldView createFromValue(MainActivity2 activity, String value, String placeholder, BaseScreen controller) {
        return createFromField(activity, TextFieldFactory.createAdditionalValueField(value, placeholder), controller);
    }

    /** The length counter under text areas, kept in step with the typed text. */
    private void addCharacterCounter(Context context) {
        characterCountView = new CharacterCountView(context, FormFieldUtils.getMinLength(field), FormFieldUtils.getMaxLength(field));
        addView(characterCountView);
        // Containers without a text input get a counter that never updates.
        EditText input = getEditText();
        if (input != null) {
            // Counts text already in the input, so a prefilled value shows its length at once.
            characterCountView.updateCount(input.length());
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Counts Java chars, so an emoji made of a surrogate pair adds 2.
                    characterCountView.updateCount(s.length());
                }
            });
        }
    }

    //
    // Parts
    //

    @Override
    public FormField getField() {
        return field;
    }

    public String getTitle() {
        return field.title;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public FieldContainer getFormContainer() {
        return formContainer;
    }

    public TextView getHelperTextView() {
        return helperTextView;
    }

    /** The helper text under the field (an expected format, for example); null without one. */
    public String getHelperText() {
        // The helper view is visible only if helper text was found at construction.
        return helperTextView.getVisibility() == VISIBLE ? helperTextView.getText().toString() : null;
    }

    public TextView getErrorView() {
        return errorView;
    }

    /** The input that the text is typed into; null for dropdowns and pickers. */
    public EditText getEditText() {
        // Only containers that implement EditTextCallbacks have a text input.
        return formContainer instanceof EditTextCallbacks ? ((EditTextCallbacks) formContainer).getTextInputView() : null;
    }

    /** The clear or password button of a text input; null when the field has none. */
    public ImageView getCloseButton() {
        return formContainer instanceof BaseTextFieldContainer ? ((BaseTextFieldContainer) formContainer).getCloseButton() : null;
    }

    /** The column at the end of the input with its status icons. */
    public ViewGroup getStatusContainer() {
        return formContainer.getStatusContainer();
    }

    /** The arrow of a dropdown; null for other fields. */
    public ImageView getDownArrow() {
        return formContainer instanceof DropDownField ? ((DropDownField) formContainer).getDownArrow() : null;
    }

    /** The option list of a dropdown; null for other fields. */
    public DropDownView getDropDown() {
        return formContainer instanceof DropDownField ? ((DropDownField) formContainer).getDropDown() : null;
    }

    /** Picks the option at that index of a dropdown; other fields ignore it. */
    public void setDropdownSelection(int index) {
        if (formContainer instanceof DropDownField) {
            ((DropDownField) formContainer).setDropdownSelection(index);
        }
    }

    public View getLeftIcon() {
        return formContainer.getLeftIcon();
    }

    /**
     * Shows an icon at the start of the input, the text moved past it by paddingLeft; a tint of 0
     * keeps the icon's own colours.
     */
    public void tintLeftIcon(int drawableId, int paddingLeft, int tint) {
        View icon = formContainer.getLeftIcon();
        if (icon instanceof ImageView) {
            ((ImageView) icon).setImageResource(drawableId);
            // With a tint of 0, a colour filter set earlier stays on the icon.
            if (tint != 0) {
                ((ImageView) icon).setColorFilter(tint);
            }
            icon.setVisibility(VISIBLE);
        }
        EditText input = getEditText();
        if (input != null) {
            // Only the start padding changes. paddingLeft is in pixels and replaces the old value
            // rather than adding to it.
            input.setPadding(paddingLeft, input.getPaddingTop(), input.getPaddingRight(), input.getPaddingBottom());
        }
    }

    //
    // Value
    //

    /** The text shown in the field. */
    public String getText() {
        return formContainer.getText();
    }

    /** Shows a value: a dropdown selects the option with that text, an input takes the text. */
    public void setTextValue(String value) {
        // Only DropDownField2 matches an option by its text. Every other container takes the value
        // as its text.
        if (formContainer instanceof DropDownField2) {
            ((DropDownField2) formContainer).setTextValue(value);
        } else {
            formContainer.setText(value);
        }
    }

    /** Shows styled text in the input, for example a value with a lighter suffix. */
    public void setDecoratedText(CharSequence text) {
        EditText input = getEditText();
        if (input != null) {
            input.setText(text);
            // setText puts the cursor at the start, so it is moved after the last character.
            input.setSelection(input.length());
        }
    }

    /** The value sent for the field: the typed text, or the value of the picked option. */
    @Override
    public String getFieldValue() {
        return formContainer.getFieldValue();
    }

    @Override
    public void setFieldValue(Object value) {
        // Any value is sent as its toString(). Null clears the value.
        formContainer.setFieldValue(value == null ? null : value.toString());
    }

    public boolean getBypassIsValid() {
        return formContainer.getBypassIsValid();
    }

    /** An optional field may be sent empty. */
    public void setBypassIsValid(boolean bypassIsValid) {
        formContainer.setBypassIsValid(bypassIsValid);
    }

    //
    // Input state
    //

    /** Puts the field in edit mode: the input takes focus, a dropdown highlights. */
    public void onFocused() {
        formContainer.setStatus(FieldContainer.FieldStatus.FOCUSED);
    }

    /** Leaves edit mode. */
    public void clearStatus() {
        formContainer.setStatus(FieldContainer.FieldStatus.DEFAULT);
    }

    public void showLoading() {
        if (formContainer instanceof LoadingField) {
            ((LoadingField) formContainer).setLoading(true);
        }
    }

    public void hideLoading() {
        if (formContainer instanceof LoadingField) {
            ((LoadingField) formContainer).setLoading(false);
        }
    }

    /**
     * Enables or disables the input; a disabled dropdown closes its list.
     */
    public void resetDropDownIf(boolean enabled) {
        formContainer.setContainerEnabled(enabled);
        // The input is disabled first. A dropdown is then also reset.
        if (!enabled && formContainer instanceof DropDownField) {
            ((DropDownField) formContainer).reset();
        }
    }

    /** A dropdown that the user may no longer change: the arrow goes and the list stays shut. */
    public void removeDownArrow() {
        if (formContainer instanceof DropDownField) {
            DropDownField dropDown = (DropDownField) formContainer;
            dropDown.getDownArrow().setVisibility(GONE);
            dropDown.getDropDown().setEnabled(false);
        }
    }

    /** Sets the lead time, in seconds, of a scheduling field. */
    public void setTimeInterval(float seconds) {
        if (formContainer instanceof IntervalControl) {
            ((IntervalControl) formContainer).setTimeInterval(seconds);
        }
    }

    /** Forgets the picked slot of a scheduling field; it shows the earliest slot again. */
    public void clearDatePicker() {
        if (formContainer instanceof DateTimePickerField) {
            // Only a date and time picker clears its value. Other containers ignore the call.
            formContainer.setFieldValue(null);
        }
    }

    public void setEditTextActionListener(EditTextActionListener listener) {
        if (formContainer instanceof EditTextCallbacks) {
            ((EditTextCallbacks) formContainer).setEditTextActionListener(listener);
        }
    }

    public void setOnDeactivatedListener(DeactivatedListener listener) {
        if (formContainer instanceof EditTextCallbacks) {
            ((EditTextCallbacks) formContainer).setOnDeactivatedListener(listener);
        }
    }

    public void setOnAsyncValidationListener(CallbackListener listener) {
        formContainer.setAsyncValidationListener(listener);
    }

    public OnClickListener getClickListener() {
        return clickListener;
    }

    /** Taps anywhere on the field, the title included, go to this listener (a dropdown opens). */
    public void setClickListener(OnClickListener listener) {
        clickListener = listener;
        // The listener is also stored so getClickListener can return it.
        setOnClickListener(listener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A scheduling field works out its earliest slot once it is shown.
        if (formContainer instanceof IntervalControl) {
            ((IntervalControl) formContainer).stopInterval();
        }
    }

    //
    // Errors
    //

    public FormStatus getFormStatus() {
        return formStatus;
    }

    /** Idle hides the error text; an error shows its message under the field and marks the input. */
    public void setFormStatus(FormStatus status) {
        formStatus = status;
        // An error marks the input as well. Idle only hides the text, and the input keeps its
        // ERROR status until setErrorStatus(false) or clearStatus.
        if (status instanceof FormStatus.ErrorStatus) {
            showErrorMessage(((FormStatus.ErrorStatus) status).message);
            formContainer.setStatus(FieldContainer.FieldStatus.ERROR);
        } else {
            hideErrorMessage();
        }
    }

    /** Lets the next change of the error text animate. */
    public void beginTransition() {
        // The transition runs on the parent, so the views below move smoothly when the error text
        // appears. Without a parent it runs on this view.
        ViewGroup root = getParent() instanceof ViewGroup ? (ViewGroup) getParent() : this;
        TransitionManager.beginDelayedTransition(root);
    }

    private void showErrorMessage(String message) {
        errorMessage = message;
        // A null or empty message leaves the error text as it was.
        if (message != null && !message.isEmpty()) {
            errorView.setText(message);
            errorView.setVisibility(VISIBLE);
            // Announced so screen reader users hear the error without moving to it.
            errorView.announceForAccessibility(message);
        }
    }

    public void hideErrorMessage() {
        errorView.setVisibility(GONE);
        // Also resets the status, so getFormStatus matches what is shown.
        formStatus = FormStatus.Idle;
    }

    @Override
    public void setErrorMessage(String message) {
        // Only stored here. It is shown by the next setErrorStatus(true).
        errorMessage = message;
    }

    @Override
    public void setErrorStatus(boolean hasError) {
        if (hasError) {
            setFormStatus(new FormStatus.ErrorStatus(errorMessage));
        } else {
            hideErrorMessage();
            // Only an ERROR status is reset. A field being edited keeps FOCUSED.
            if (formContainer.getStatus() == FieldContainer.FieldStatus.ERROR) {
                formContainer.setStatus(FieldContainer.FieldStatus.DEFAULT);
            }
        }
    }

    /** Whether the value passes the checks of the field's options. */
    @Override
    public boolean isValid() {
        return FieldValidatorKt.isFieldValid(this);
    }

    /** Whether the value passes the checks of the field's options; the form sends it only then. */
    @Override
    public boolean isEditable() {
        return FieldValidatorKt.isFieldValid(this);
    }

    /**
     * The message of the failed check; for an empty field "... field is missing".
     */
    @Override
    public String getFieldErrorMessage() {
        // The validator's message comes first. Otherwise the title is used without its trailing
        // asterisk: "Email*" left empty gives "Email field is missing".
        String message = FieldValidatorKt.getValidationError(this);
        if (message != null) {
            return message;
        }
        // A null title counts as an empty one.
        String title = AppUtils.stripTrailingAsterisk(field.title == null ? "" : field.title);
        if (getText().isEmpty()) {
            return SdkTracker.appTheme.localize("%s field is missing", title);
        }
        return SdkTracker.appTheme.localize("%s is invalid", title);
    }

    //
    // Form element
    //

    @Override
    public void reset() {
        // Only a dropdown resets. Text inputs keep their text.
        if (formContainer instanceof DropDownField) {
            ((DropDownField) formContainer).reset();
        }
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(ViewIds.form_label_spacing);
    }

    /** Applies the fonts again, for example after the text size setting changed. */
    @Override
    public void validate() {
        FontStyle.setFont(titleView, FontFactory.fieldTitleLabelFont());
        FontStyle.setFont(helperTextView, FontFactory.fieldBodyFont());
        FontStyle.setFont(errorView, FontFactory.errorFont());
    }
}
