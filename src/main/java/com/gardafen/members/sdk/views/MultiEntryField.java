/*
 * Extends a checkbox row: when checked, it shows a growing list of text entries below it, followed
 * by an "Add new" button and a divider. The constructor splits the initial `field.text` on '|'
 * into entries and then clears it. `getFieldValue` joins the entries back together with '|' under
 * a key derived from `field.name`. With `JalriRaOptionIsFamilyHistory`, each entry also gets a
 * relationship dropdown, linked to the entry by a view tag and encoded as "answer/relationship".
 * Each entry is constrained below the previous one in `entryViews`, and `removeField` relinks that
 * chain when an entry is removed. Remove buttons are shown only while more than one entry exists.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;

import app.ui.form.FormScreenBuilder;
import app.base.BaseScreen;

import app.ui.util.ViewAccessibilityKt;


import fieldvalidation.FieldValidatorKt;

import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.ItemIds;
import app.res.ViewIds;


import app.ui.AppUtils;
import app.ui.FieldErrorState;
import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.ValidatableField;

import accessibility.RemoveButtonAccessibility;
import accessibility.TextFieldAccessibility;

import app.display.DensityUtils;

import telehealth.accessibility.SwipeCheckboxAccessibilityDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;

/**
 * Checkbox row that, once checked, holds a list of free-text entries. For family-history fields,
 * each entry also carries a relationship dropdown. Entries live in fieldContainer, which sits
 * below the checkbox's bottom divider, and entryViews keeps them in top-to-bottom order.
 */
public final class MultiEntryField extends CheckboxField implements ValidatableField {
    static public String cellTypeName = "cellWithCheckMultiple";
    private final ConstraintLayout fieldContainer;
    private formfields.FormFieldView addButton;
    private View divider;
    /**
     * Holds only the text entries, never the relationship dropdowns. Their order sets both the
     * vertical chain and the order of the submitted value.
     */
    private List<FormFieldView> entryViews = new ArrayList<>();
    private int indentMargin;
    private int edgeMargin;
    private BaseScreen fieldListener;
    /**
     * Backs the `ValidatableField` error methods at the end of the class.
     */
    private final FieldErrorState errorHandler;

    public MultiEntryField(MainActivity activity, BaseScreen listener, FormField field) {
        super(activity, field);
        fieldListener = listener;

        // Read once here and reused by the layout methods and `addField`.
        this.edgeMargin = activity.getScaledSize(ViewIds.fieldEdgeMargin);
        this.indentMargin = activity.getScaledSize(ViewIds.fieldIndentMargin);

        errorHandler = new FieldErrorState(field);

        String addNewText = SdkTracker.appTheme.localize("Add new");
        FormField addField = new FormField();
        addField.params.add("JalriRaOptionBold");
        addField.params.add("JalriRaOptionAdjustIcon");
        addField.name = "addNewResponse";
        addField.title = addNewText;
        // Gives screen readers a label such as "Add new <field title>".
        addField.accessibilityLabel = formatLabel(addNewText, field.title);

        addField.type = "text";
        // The purple theme sets both icon color and text color. Otherwise only the color is set,
        // to green.
        if (AppUtils.usesPurpleTheme(SdkTracker.getContext())) {
            addField.color = "purple";
            addField.textColor = "purple";
        } else {
            addField.color = "green";
        }
        addField.image = "icn-add-white";
        // A tap adds a new entry only if `isEditable` accepts every current entry.
        addField.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField field) {
                addFieldAndFocus();
            }
        };

        fieldContainer = new ConstraintLayout(getContext());
        // A generated id is needed because the add button is laid out `BELOW` this container.
        fieldContainer.setId(View.generateViewId());
        addView(fieldContainer);
        // Must run after `addView`, because it casts and edits the default layout params that
        // `addView` assigned.
        layoutFieldContainer();

        addButton = new formfields.FormFieldView(activity, addField);
        // Stays hidden until at least one entry exists.
        addButton.setVisibility(GONE);
        addButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        addButton.setFocusable(true);
        addView(addButton);
        layoutAddButton();

        // Divider below the add button
        createDivider();

        // Must run after the add button and divider exist, because it updates their visibility.
        setUpResponseFields(field.text);
        // the initial text has been turned into response fields
        field.text = "";
        updateTitleText();

        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The icon and title are hidden from screen readers so that the whole row is read as one
        // node through the swipe delegate.
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        ViewCompat.setAccessibilityDelegate(this, new SwipeCheckboxAccessibilityDelegate(this, field, titleView, iconView));
    }


    static public boolean addToGroup(MainActivity activity,
                                     ViewGroup group,
                                     FormField field,
                                     int fieldId,
                                     BaseScreen listener) {
        MultiEntryField multiField = new MultiEntryField(activity, listener, field);
        // Always returns true, whatever the group does with the view.
        FormScreenBuilder.helper.addViewToGroup(multiField, group, fieldId);
        if (group instanceof ConstraintLayout) {
            FormScreenBuilder.helper.applyFieldMargins(activity, field);
        }
        return true;
    }

    //
    // Private Methods
    //

    private FormFieldView createRelationshipField(String val, int index) {
        // Builds the relationship dropdown from `field.options`. Each option shows localized text
        // but keeps the raw text as its value.
        FormField addField = new FormField();
        addField.name = "additionalRelationship";
        addField.type = "formTextField";
        addField.title = SdkTracker.appTheme.localize("Relationship *");
        addField.accessibilityLabel = SdkTracker.appTheme.localize("Relationship Required");
        for (int i = 0; i < field.options.size(); i++) {
            FieldOption option = new FieldOption();
            option.text = SdkTracker.appTheme.localize(field.options.get(i).text);
            option.value = field.options.get(i).text;
            addField.options.add(option);
        }
        FormFieldView  fieldView = FormFieldView.createFromField(activity, addField, null);

        if (fieldView.getTitleView() != null) {
            setRegularFontLocked(fieldView.getTitleView());
            fieldView.getTitleView().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            if (fieldView.getHelperTextView() != null) {
                fieldView.getHelperTextView().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
        // Removes the down arrow's left margin. The error view's left margin then shrinks by the
        // same amount, floored at 0, and the status container's width also shrinks by that amount.
        // For example, an arrow margin of 24 and an error margin of 16 leave both at 0.
        if (fieldView.getDownArrow() != null && fieldView.getDropDown() != null && fieldView.getErrorView() != null) {
            FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams)fieldView.getDownArrow().getLayoutParams();
            int rightShift = fp.leftMargin;
            fp.leftMargin = 0;
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)fieldView.getErrorView().getLayoutParams();
            p.leftMargin = Math.max(0, p.leftMargin - rightShift);
            p = (LinearLayout.LayoutParams)fieldView.getStatusContainer().getLayoutParams();
            p.width = p.width - rightShift;
            fieldView.getDropDown().setPadding(DensityUtils.intDpToPx(8), 0,0,0);
        }
        // Preselects the option whose raw text equals the saved relationship. With no match, the
        // dropdown keeps its default selection.
        for (int i = 0; i < field.options.size(); i++) {
            if (field.options.get(i).text.equals(val)) {
                fieldView.setDropdownSelection(i);
                break;
            }
        }
        AccessibilityDelegateCompat info = ViewCompat.getAccessibilityDelegate(fieldView);
        // Only dropdowns created with index > 0 get a number prefix. For example, index 1 gets
        // "2". Entries added through Add new pass 0.
        if (info instanceof TextFieldAccessibility && index > 0) {
            ((TextFieldAccessibility)info).setPrefix(String.valueOf(index + 1));
        }
        return fieldView;
    }

    private void updateAddButtonVisibility() {
        // The divider is shown or hidden here only for `JalriRaOptionIsLast` fields. Otherwise it
        // keeps its initial `INVISIBLE` state.
        if (entryViews.size() == 0) {
            addButton.setVisibility(GONE);
            if (field.params.contains("JalriRaOptionIsLast")) {
                divider.setVisibility(INVISIBLE);
            }
        } else {
            addButton.setVisibility(VISIBLE);
            if (field.params.contains("JalriRaOptionIsLast")) {
                divider.setVisibility(VISIBLE);
            }
        }
    }

    private void layoutAddButton() {
        int buttonEdges = activity.getScaledSize(ViewIds.fieldVerticalSpacing);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)addButton.getLayoutParams();
        p.rightMargin = edgeMargin;
        // Vertical spacing above and below. The button sits at the end edge, under the entries.
        p.topMargin = p.bottomMargin = buttonEdges;
        p.addRule(ALIGN_PARENT_END);
        p.addRule(BELOW, fieldContainer.getId());
    }

    private void layoutFieldContainer() {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)fieldContainer.getLayoutParams();
        p.addRule(ALIGN_PARENT_START);
        p.addRule(ALIGN_PARENT_END);
        // Places the entries under the checkbox row's bottom divider, spanning the width with edge
        // margins.
        p.addRule(BELOW, bottomDivider.getId());
        p.leftMargin = p.rightMargin = edgeMargin;
    }

    /**
     * Makes screen readers reach the remove button after its entry. It returns `Unit` to satisfy
     * the Kotlin lambda type.
     */
    private static Unit onAccessibilityRemove(FormFieldView fieldView, View host, AccessibilityNodeInfoCompat info) {
        info.setTraversalAfter(fieldView);
        return Unit.INSTANCE;
    }

    /**
     * Removes all entries and their dropdowns, but leaves the checkbox icon to the caller.
     */
    private void clearFields() {
        AppUtils.hideKeyboard(activity);
        fieldContainer.removeAllViews();
        entryViews.clear();
        addButton.setVisibility(GONE);
    }

    private void addRemoveButton(final FormFieldView fieldView) {
        // The button is cached under `removeButtonTag`. If it already exists, it is only shown
        // again, since `removeField` hides it when one entry remains.
        if (fieldView.getTag(ItemIds.removeButtonTag) != null) {
            ((View)fieldView.getTag(ItemIds.removeButtonTag)).setVisibility(VISIBLE);
        } else {
            String removeText = SdkTracker.appTheme.localize("Remove");
            FormField addField = new FormField();
            addField.params.add("JalriRaOptionBold");
            addField.params.add("JalriRaOptionAdjustIcon");
            addField.name = "remove_field";
            addField.title = removeText;
            // Reads as "Remove <entry text>", using the text at the time of creation.
            addField.accessibilityLabel = formatLabel(removeText, fieldView.getText());
            addField.type = "text";
            addField.color = "red";
            addField.image = "icn-close-white";
            addField.clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField field) {
                    removeField(fieldView);
                }
            };
            formfields.FormFieldView buttonView = new formfields.FormFieldView(activity, addField);
            setButtonAccessibility(buttonView, fieldView, removeText, addField);


            buttonView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            buttonView.setFocusable(true);

            FontStyle.setFont(buttonView.label, FontFactory.fontBold().withSmallBodySize(activity));
            buttonView.label.setLetterSpacing(.01f);

            RelativeLayout relativeLayout = new RelativeLayout(activity);
            relativeLayout.setId(ItemIds.removeButtonRow);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            relativeLayout.setLayoutParams(rlp);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            p.addRule(ALIGN_PARENT_RIGHT);
            buttonView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            buttonView.setFocusable(true);
            buttonView.setLayoutParams(p);
            relativeLayout.addView(buttonView);

            // Inserted as the entry's first child so that the button row sits above the input.
            fieldView.addView(relativeLayout, 0);
            // Lets later calls and `removeField` find this button again.
            fieldView.setTag(ItemIds.removeButtonTag, buttonView);

            ViewAccessibilityKt.setAccessibilityInfoAction(buttonView, (host, info) -> onAccessibilityRemove(fieldView, host, info));

            // Moves the entry's title into the button row, so the title and Remove share one line,
            // and hides the helper text.
            if (fieldView.getTitleView() != null) {
                if (fieldView.getHelperTextView() != null) {
                    fieldView.getHelperTextView().setVisibility(GONE);
                }
                fieldView.removeView(fieldView.getTitleView());
                relativeLayout.addView(fieldView.getTitleView());
            }
        }
    }

    /**
     * The dropdown is a sibling in `fieldContainer`, not a child of the entry, so it has to be
     * removed separately.
     */
    private void removeFamilyHistoryView(FormFieldView base) {
        Object tag = base.getTag(ItemIds.relationshipFieldTag);
        FormFieldView familyView;
        if (tag instanceof FormFieldView) {
            familyView = (FormFieldView) tag;
            if (fieldContainer.indexOfChild(familyView) != -1) {
                fieldContainer.removeView(familyView);
            }
        }
    }

    private void removeField(FormFieldView fieldView) {
        AppUtils.hideKeyboard(activity);
        if (fieldContainer.indexOfChild(fieldView) != -1) {
            fieldContainer.removeView(fieldView);
            removeFamilyHistoryView(fieldView);
            // Moves focus to the add button, so focus does not stay on a view that has just been
            // removed.
            addButton.requestFocus();
        }
        // Relinks the chain. For example, with entries [A, B, C], removing B makes C the entry at
        // index 1, and C is then anchored under A. Removing A instead puts B at index 0, anchored
        // to the parent's top.
        int deletedIndex = entryViews.indexOf(fieldView);
        if (deletedIndex != -1) {
            entryViews.remove(deletedIndex);
            if (deletedIndex < entryViews.size()) {
                // re-anchor the following field to the one above the removed field
                View pullUpView = entryViews.get(deletedIndex);
                ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams)pullUpView.getLayoutParams();
                if (deletedIndex == 0) {
                    p.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                    // 0 is `ConstraintLayout`'s parent id.
                    p.topToTop = 0;
                } else {
                    p.topToBottom = entryViews.get(deletedIndex - 1).getId();
                }
                pullUpView.setLayoutParams(p);
            }
        }
        // With only one entry left, its remove button is hidden, so the last entry cannot be
        // removed this way.
        if (entryViews.size() == 1) {
            FormFieldView mainField = entryViews.get(0);
            View removeView = (View)mainField.getTag(ItemIds.removeButtonTag);
            if (removeView != null) {
                removeView.setVisibility(GONE);
            }
        }
    }

    private void setButtonAccessibility(formfields.FormFieldView buttonView, FormFieldView fieldView, String name, FormField formField) {
        ViewCompat.setAccessibilityDelegate(buttonView, createAccessibilityDelegate(buttonView, fieldView, name, formField));
    }

    private String missingFieldMessage(String text) {
        return formatMissingMessage(AppUtils.stripTrailingAsterisk(text));
    }


    /**
     * Regular small-body font on a single line, shared by entry titles and dropdown titles.
     */
    static void setRegularFontLocked(TextView textView) {
        FontStyle.setFont(textView, FontFactory.fontRegular().withSmallBodySize(textView.getContext()));
        textView.setLetterSpacing(.01f);
        textView.setLines(1);
    }

    private void setUpResponseFields(String fieldText) {
        // Empty text leaves the row unchecked with no entries.
        if (fieldText.isEmpty()) return;
        iconView.setSelected(true);
        iconView.setImageResource(DrawableIds.checkedIcon);
        updateAccessibilityState("checked");
        // '|' is escaped because `split` takes a regex. Trailing empty pieces are dropped, so "a|"
        // yields one entry.
        String[] answers = fieldText.split("\\|");
        for (int i = 0; i < answers.length; i++) {
            addField(answers[i], i);
        }
        updateAddButtonVisibility();

        // The first entry gets its remove button only now. `addField` already gave one to every
        // later entry.
        if (entryViews.size() > 1) {
            addRemoveButton(entryViews.get(0));
        }
    }

    private void createDivider() {
        // The id must be set before the divider's `BELOW` rule refers to it.
        addButton.setId(ItemIds.addButton);
        divider = new View(activity);
        LayoutParams dividerLp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(ViewIds.dividerHeight));
        dividerLp.addRule(BELOW, addButton.getId());
        divider.setLayoutParams(dividerLp);
        divider.setBackgroundColor(getResources().getColor(ColorRes.dividerColor));
        divider.setVisibility(INVISIBLE);
        addView(divider);
    }

    private void addFieldAndFocus() {
        // `isEditable` validates every current entry and marks failures. A new entry is added only
        // when all of them pass, and an empty list always passes.
        if (! isEditable()) return;
        // When going from one entry to two, the first entry gets its remove button.
        if (entryViews.size() == 1) {
            addRemoveButton(entryViews.get(0));
        }
        FormFieldView editable = addField("", 0);
        EditText focusableText = editable.getEditText();
        if (focusableText != null) {
            focusableText.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focusableText, InputMethodManager.SHOW_IMPLICIT);
        }
        updateAddButtonVisibility();
    }


    /**
     * Splits family-history content on '/'. For example, "Diabetes/Mother" gives answer "Diabetes"
     * and relationship "Mother". "Mother" and "Diabetes/" each split into one piece, so that piece
     * becomes the relationship and the answer is empty.
     */
    private FormFieldView addField(String content, int index) {
        String familyHistoryRelationship = "";
        if (field.params.contains("JalriRaOptionIsFamilyHistory") &&
                !content.isEmpty()) {
            // stored as "answer/relationship"
            String[] userChoices = content.split("\\/");
            if (userChoices.length == 2) {
                content = userChoices[0];
                familyHistoryRelationship = userChoices[1];
            } else if (userChoices.length > 0) {
                content = "";
                familyHistoryRelationship = userChoices[0];
            }
        }
        FormFieldView newView = FormFieldView.createFromValue(activity, content, field.placeholder, fieldListener);
        if (newView.getTitleView() != null) {
            setRegularFontLocked(newView.getTitleView());
            newView.getTitleView().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            if (newView.getHelperTextView() != null) {
                newView.getHelperTextView().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
        if (SdkTracker.debugMode) {
            // Uses the container's child count, which includes dropdowns, so these debug labels
            // are not consecutive entry numbers.
            newView.getEditText().setContentDescription(field.name + "_addedField_" + fieldContainer.getChildCount());
        }

        newView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

        fieldContainer.addView(newView);
        // A width of 0 means match constraints, so the entry stretches between its start and end
        // anchors.
        ConstraintLayout.LayoutParams p = new ConstraintLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        p.topMargin = activity.getScaledSize(ViewIds.fieldVerticalSpacing);


        FormFieldView familyHistoryField = null;
        if (field.params.contains("JalriRaOptionIsFamilyHistory")) {
            // relationship dropdown takes the first third of the row
            familyHistoryField = createRelationshipField(familyHistoryRelationship, index);
            familyHistoryField.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            fieldContainer.addView(familyHistoryField);
            ConstraintLayout.LayoutParams rp = new ConstraintLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
            rp.topToTop = newView.getId();
            rp.startToStart = 0;
            // The dropdown takes a third of the container width and lines up with the entry's top.
            rp.matchConstraintPercentWidth = 0.33333334f;
            familyHistoryField.setLayoutParams(rp);
            newView.setTag(ItemIds.relationshipFieldTag, familyHistoryField);
        }

        // The anchor must be computed before this view is appended to `entryViews`, because it
        // uses the current last entry.
        if (entryViews.size() > 0) {
            p.topToBottom = entryViews.get(entryViews.size() - 1).getId();
        } else {
            p.topToTop = 0; // PARENT_ID
        }
        // With a dropdown, the entry starts after it plus the indent. Without one, the entry
        // starts at the parent's start. Either way it ends at the parent's end.
        if (familyHistoryField != null) {
            p.setMarginStart(indentMargin);
            p.startToEnd = familyHistoryField.getId();
        }
        else {
            p.startToStart = 0;
        }
        p.endToEnd = 0;
        newView.setLayoutParams(p);

        // Only the second and later entries get a remove button at creation.
        if (entryViews.size() != 0) {
            addRemoveButton(newView);
        }
        if (newView.getEditText() != null) {
            // Sets the keyboard action to Done.
            newView.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        entryViews.add(newView);
        return newView;
    }

    private void refreshFields(ViewGroup parent) {
        // `FormElement` children are validated and not searched further. Other view groups are
        // searched recursively.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view instanceof FormElement) {
                FormElement fe = (FormElement) view;
                fe.validate();
            } else if (view instanceof ViewGroup) {
                refreshFields((ViewGroup) view);
            }
        }
    }

    //
    // Public Methods
    //

    //
    // Form Element
    //

    @Override
    public boolean isEditable() {
        boolean valid = true;
        iconView.isSelected();
        for (int i = 0; i < entryViews.size(); i++) {
            FormFieldView fe = entryViews.get(i);
            if (! fe.isEditable()) {
                // Uses the validator's message when it has one. Otherwise it falls back to a
                // "<title> field is missing" message built from the title without its trailing
                // asterisk.
                String message = FieldValidatorKt.getValidationError(fe);
                if (message == null) {
                    message = missingFieldMessage(fe.getTitle());
                }
                fe.setFormStatus(new FormFieldView.FormStatus.ErrorStatus(message));
                valid = false;
            }
            // Each entry's relationship dropdown is validated the same way.
            Object tagObj = fe.getTag(ItemIds.relationshipFieldTag);
            FormFieldView familyField;
            if (tagObj instanceof FormFieldView) {
                familyField = (FormFieldView) tagObj;
                if (! familyField.isEditable()) {
                    String message = FieldValidatorKt.getValidationError(familyField);
                    if (message == null) {
                        message = missingFieldMessage(familyField.getTitle());
                    }
                    familyField.setFormStatus(new FormFieldView.FormStatus.ErrorStatus(message));
                    valid = false;
                }
            }
        }
        return valid;
    }

    @Override
    public String getFieldErrorMessage() {
        return formatMissingMessage(AppUtils.stripTrailingAsterisk(getField().title));
    }

    @Override
    public void validate() {
        // The checkbox part is validated first, then every nested form element.
        super.validate();

        refreshFields(this);
    }

    //
    // CheckboxField
    //

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a voice assistant is on and this row has accessibility focus, touches are kept
        // from reaching the children.
        if (SdkTracker.isVoiceAssistantEnabled() && isAccessibilityFocused()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void toggleChecked() {
        // The base checkbox toggles first. The first toggle then adds an entry, and later toggles
        // clear all entries.
        super.toggleChecked();
        if (entryViews.size() == 0) {
            addFieldAndFocus();
        } else {
            clearFields();
        }
    }

    @Override
    protected void handleOptionClick() {
        // Unchecking with entries present clears them and resets the icon directly, without
        // calling the base toggle.
        if (entryViews.size() == 0) {
            toggleChecked();
        } else {
            clearFields();
            iconView.setImageResource(android.R.color.transparent);
            iconView.setSelected(false);
        }
    }

    @Override
    public HashMap<String,Object> getFieldValue() {
        // When unchecked, options with empty text are marked selected. When checked, the first
        // option with non-empty text is marked selected. Options are never set back to false here.
        for (FieldOption option : field.options) {
            if (option.text.isEmpty()) {
                if (! iconView.isSelected()) {
                    option.selected = true;
                }
            } else if (iconView.isSelected()) {
                option.selected = true;
                break;
            }
        }
        HashMap<String,Object> params = super.getFieldValue();


        // entries are joined with '|', each followed by "/relationship" for family history
        String fieldItems = "";
        for (int i = 0; i < entryViews.size(); i++) {
            FormFieldView nextField = entryViews.get(i);

            if (i != 0) {
                fieldItems +="|";
            }

            Object tagObj;
            String familyHistoryText = "";
            if (field.params.contains("JalriRaOptionIsFamilyHistory")) {
                tagObj = nextField.getTag(ItemIds.relationshipFieldTag);
                if (tagObj != null && tagObj instanceof FormFieldView) {
                    // For example, entries Diabetes with Mother and Asthma with Father give
                    // "Diabetes/Mother|Asthma/Father".
                    familyHistoryText = "/" + ((FormFieldView) tagObj).getFieldValue();
                }
            } fieldItems = fieldItems + nextField.getFieldValue() + familyHistoryText;
        }
        // Every "_ids" in the name is replaced with "s". For example, "condition_ids" becomes
        // "conditions".
        params.put(field.name.replace("_ids", "s"), fieldItems);
        return params;
    }

    private AccessibilityDelegateCompat createAccessibilityDelegate(formfields.FormFieldView view, FormFieldView base, String title, FormField field) {
        return new RemoveButtonAccessibility(view, base, title, field);
    }

    private String formatLabel(String s1, String s2) {
        // Joins two strings with a space, for example "Remove Diabetes".
        return String.format("%s %s", s1, s2);
    }

    private String formatMissingMessage(String title) {
        // Localizes the template and fills in the title.
        return SdkTracker.appTheme.localize("%s field is missing", title);
    }

    //
    // Error State
    //

    @Override
    public boolean isValid() {
        // All three error-state methods delegate to `errorHandler`.
        return errorHandler.isValid();
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        errorHandler.setErrorMessage(errorMessage);
    }

    @Override
    public void setErrorStatus(boolean hasError) {
        errorHandler.setErrorStatus(hasError);
    }

}
