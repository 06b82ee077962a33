/*
 * Shows a form field as a yes/no row backed by the field's options named Y and N. A tap opens an
 * options dialog with radio buttons. A choice goes through selectYes or selectNo, which set the
 * active flag, redraw the title and icon, dismiss the dialog, move the selected flag between the
 * options and refresh the accessibility description. With the voice assistant enabled, the choice
 * takes effect only on the confirm view. getFieldValue reports the result to the form.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;

import telehealth.accessibility.ButtonAccessibilityDelegate;

import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.ItemIds;
import app.res.ViewIds;

import app.ui.AppUtils;
import app.ui.FontFactory;
import app.ui.TypefaceSpan;
import app.ui.form.FormScreenBuilder;

// This class implements the yes/no cell behavior.
// It will pop up a menu with yes/no options if touched.
// In yes state, it will display as a regular cell
// with a checkmark icon.
// In no state, the title is dimmed and the checkmark is hidden.
public final class YesNoOptionCell extends BaseFieldView {
    static public String cellWithSubtitleId = "cellWithSubtitle";
    /**
     * Starts true; the constructor clears it when the option with value N is already selected.
     */
    private boolean active = true;
    private ImageView iconView2;
    /**
     * Created last in the constructor, so setActive has to handle it being null.
     */
    private final ButtonAccessibilityDelegate statusHelper;

    public YesNoOptionCell(MainActivity context, final FormField item) {
        super(context, item);

        for (FieldOption option : item.options) {
            if (option.value.equals("N") && option.selected) {
                // Runs before statusHelper exists, so setActive skips the delegate update here.
                setActive(false);
            }
        }

        applyMargins();
        addDefaultTitle();
        updateTitleText();

        // add the check mark icon
        iconView2 = new ImageView(context);
        // The same size is used for the icon's width, height and right margin.
        int spaceMargin = getResources().getDimensionPixelSize(ViewIds.checkIconSize);
        RelativeLayout.LayoutParams iconViewLayoutParams = new RelativeLayout.LayoutParams(spaceMargin, spaceMargin);
        iconViewLayoutParams.rightMargin = spaceMargin;
        iconViewLayoutParams.addRule(CENTER_VERTICAL);
        iconViewLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        iconView2.setLayoutParams(iconViewLayoutParams);

        addView(iconView2);

        updateIcon();

        addTopDivider();
        addBottomDivider();

        setOnClickListener(this::onCellClicked);

        // The delegate receives the current allowed flag, and the selected option's text as its
        // extra description.
        statusHelper = new ButtonAccessibilityDelegate(this, item, titleView, isActiveAllowed());
        statusHelper.setExtraDescription(getCurrentSelectedOption());
        ViewCompat.setAccessibilityDelegate(this, statusHelper);
    }

    private void onCellClicked(View v) {
        // An inactive medicine cell ignores taps.
        if (!isActiveAllowed()) {
            return;
        }

        showEditDialog();
    }

    private void selectNo() {
        active = false;
        updateTitleText();
        updateIcon();

        activity.dismissDialog();

        // update our data
        for (FieldOption option : field.options) {
            if (option.name.equals("Y")) option.selected = false;
            if (option.name.equals("N")) option.selected = true;
        }

        statusHelper.setExtraDescription(getCurrentSelectedOption());
    }

    private void selectYes() {
        active = true;
        updateTitleText();
        updateIcon();

        activity.dismissDialog();

        // update our data
        for (FieldOption option : field.options) {
            if (option.name.equals("Y")) option.selected = true;
            if (option.name.equals("N")) option.selected = false;
        }

        statusHelper.setExtraDescription(getCurrentSelectedOption());
    }

    // show or hide the check mark.
    private void updateIcon() {
        // A cell with an empty title never shows the check mark, even when active.
        if (active && !field.title.isEmpty()) {
            iconView2.setImageResource(DrawableIds.checkMark);
        } else {
            iconView2.setImageResource(android.R.color.transparent);
        }
    }

    private void updateTitleText() {
        if (titleView == null) return;

        // Example: title Aspirin and text 81 mg give ASPIRIN in the body font, a newline, then 81
        // mg in the subtitle font.
        final SpannableStringBuilder str = new SpannableStringBuilder(field.title.toUpperCase());

        str.setSpan(new TypefaceSpan(FontFactory.fieldBodyFont().getTypeface()),
                0,
                str.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!field.text.isEmpty()) {
            final int start = str.length();
            String subTitle = "\n" + field.text;

            // with no title the string buffer is empty
            // and we need to drop the newline
            if (start == 0) {
                subTitle = subTitle.replace("\n", "");
            }

            str.append(subTitle);
            final Typeface typeface = FontFactory.formCellSubtitleFont().getTypeface();
            final TypefaceSpan span = new TypefaceSpan(typeface);

            str.setSpan(span, start, start + subTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // don't allow the height to drop if we have no title
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
            if (field.title.isEmpty()) {
                params.height = Math.round(40 * density);
            } else {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        // The title is dimmed to half opacity when the cell is inactive or untitled.
        if (active && !field.title.isEmpty()) {
            titleView.setAlpha(1.0f);
        } else {
            titleView.setAlpha(0.5f);
        }

        FontStyle.setFont(titleView, FontFactory.formCellSubtitleFont());
        titleView.setText(str);
    }

    /**
     * Returns the text of the last selected option, or the localized Unknown status when none is
     * selected.
     */
    private String getCurrentSelectedOption() {
        String result = SdkTracker.appTheme.localize(
                "Unknown status"
        );

        for (FieldOption option : field.options) {
            if (option.selected) result = option.text;
        }

        return result;
    }

    public static boolean addYesNoCell(MainActivity activity,
                                       ViewGroup container,
                                       FormField item,
                                       int index) {
        // Always returns true, since adding the view reports no result.
        YesNoOptionCell result = new YesNoOptionCell(activity, item);

        final FormScreenBuilder.FieldViewHelper helper = FormScreenBuilder.helper;
        helper.addViewToGroup(result, container, index);
        if (container instanceof ConstraintLayout) {
            helper.applyFieldMargins(activity, item);
        }

        return true;
    }

    private void showEditDialog() {
        // Untitled cells never open the dialog.
        if (field.title.isEmpty()) return;
        String yes = "";
        String no = "";

        // Option Y supplies the yes label and any other option overwrites the no label, so with
        // several non-Y options the last one wins.
        for (FieldOption opt : field.options) {
            if (opt.name.equals("Y")) yes = opt.text;
            else no = opt.text;
        }

        // Both labels must be non-empty, otherwise no dialog opens.
        if (yes.isEmpty() || no.isEmpty()) {
            return;
        }

        final Dialog dialog = activity.createOptionsDialog();
        dialog.show();

        final TextView messageCaption = dialog.findViewById(ItemIds.dialogMessage);
        final String dialogText = getDialogMessage();
        messageCaption.setText(dialogText);
        final TextView updateButtonView = dialog.findViewById(ItemIds.dialogUpdateButton);

        String buttonText = getUpdateButtonLabel();

        // The update button appears only for allergy or medicine fields and is announced as a
        // heading.
        if (updateButtonView != null && buttonText != null) {
            updateButtonView.setVisibility(View.VISIBLE);
            updateButtonView.setText(buttonText);
            ViewCompat.setAccessibilityDelegate(updateButtonView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setHeading(true);
                }
            });
        }
        TextView cancelButton = dialog.findViewById(ItemIds.dialogCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.dismissDialog();
            }
        });

        RadioGroup group = dialog.findViewById(ItemIds.dialogRadioGroup);
        // No is added first, so it sits above yes in the group.
        RadioButton no_rb = AppUtils.createRadioButton(activity);

        no_rb.setText(no);
        no_rb.setTextColor(
                getResources().getColor(ColorRes.noOptionText));
        group.addView(no_rb);

        RadioButton yes_rb = AppUtils.createRadioButton(activity);
        yes_rb.setText(yes);
        group.addView(yes_rb);

        // With the voice assistant, checking a radio only reveals the confirm view and the choice
        // is applied on confirm; otherwise each radio applies its choice on click.
        if(SdkTracker.isVoiceAssistantEnabled()){
            TextView summaryView = dialog.findViewById(ItemIds.dialogConfirmButton);
            group.setOnCheckedChangeListener((group1, checkedId) -> setSummaryVisibility(summaryView, group1, checkedId));
            summaryView.setOnClickListener(view -> onDialogRadioConfirm(no_rb, view));
        } else {
            no_rb.setOnClickListener(this::onSelectNoClick);
            yes_rb.setOnClickListener(this::onSelectYesClick);
        }

        // Pre-checks the radio that matches the current state; because the listeners are already
        // set, in voice mode this shows the confirm view at once.
        if (active) {
            yes_rb.setChecked(true);
        } else {
            no_rb.setChecked(true);
        }
    }

    private void setActive(boolean active) {
        this.active = active;
        // Null during the constructor's first call.
        if(statusHelper != null){
            statusHelper.setActivationEnabled(isActiveAllowed());
        }
    }

    private String getUpdateButtonLabel() {
        String result = null;
        if (field.params.contains("JalriRaOptionIsAllergy")) {
            result = SdkTracker.appTheme.localize("Update Allergy");
        } else if (field.params.contains("JalriRaOptionIsMedicine")) {
            result = SdkTracker.appTheme.localize("Update Medication");
        }
        return result;
    }

    private String getDialogMessage() {
        // an allergy shows its reaction,
        // anything else is parsed as quantity / frequency
        String parts[];
        String result = "";
        if (field.params.contains("JalriRaOptionIsAllergy")) {
            // Allergy message: the title on the first line, then the localized Reaction label and
            // the field text.
            result = field.title + "\n" + SdkTracker.appTheme.localize("Reaction") + ": " + field.text;
        } else {
            // Example: text 2 tablets, twice daily gives the title, Quantity: 2 tablets and
            // Frequency: twice daily; text with no comma and space leaves the message empty.
            parts = field.text.split(", ");

            if (parts.length > 1)
                result = field.title
                        + "\n"
                        + SdkTracker.appTheme.localize("Quantity") + ": " + parts[0]
                        + "\n"
                        + SdkTracker.appTheme.localize("Frequency") + ": " + parts[1];
        }
        return result;
    }

    private static void setSummaryVisibility(TextView summaryTextView, RadioGroup radioGroup, int checkedId){
        // -1 means nothing is checked, which hides the confirm view.
        if(checkedId != -1){
            summaryTextView.setVisibility(View.VISIBLE);
        }else {
            summaryTextView.setVisibility(View.GONE);
        }
    }

    private void onDialogRadioConfirm(RadioButton noButton, View radioButton) {
        // Reads the no button at confirm time; anything else counts as yes.
        if(noButton.isChecked()){
            selectNo();
        }else{
            selectYes();
        }
        activity.dismissDialog();
    }

    private void onSelectNoClick(View view1) {
        selectNo();
    }

    private void onSelectYesClick(View view) {
        selectYes();
    }

    @Override
    public void reset() {
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public Object getFieldValue() {

        // Order: a treatment field with an action returns action.data, otherwise the first
        // selected option's value, and with none selected the default Y.
        Object result = "Y";

        if (this.field.params.contains("JalriRaOptionIsTreatment") && this.field.action != null) {
            result = this.field.action.data;
        } else {
            for (FieldOption opt : this.field.options) {
                if (opt.selected) {
                    return opt.value;
                }
            }
        }

        return result;
    }

    private boolean isActiveAllowed(){
        // Only an inactive medicine cell is disallowed; every other cell is allowed in either
        // state.
        return active || !field.params.contains("JalriRaOptionIsMedicine");
    }
}
