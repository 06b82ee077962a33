package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;

import app.res.ViewIds;

import app.ui.FieldErrorState;
import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.SdkUtils;
import app.ui.ValidatableField;
import app.ui.form.FormScreenBuilder;

import formfields.FormFieldView;

/**
 * Main view for a slider form. Consists of an optional title view and a ScaleSeekBar, and manages an error state.
 */
public final class SliderField extends LinearLayout implements FormElement, ValidatableField {
    /**
     * Type key for this view kind.
     */
    public static String TYPE = "slider";

    // subelements
    private FormFieldView titleView;
    private ScaleSeekBar sliderView;

    private FormField fieldData;
    private int lastWidth;
    private int lastHeight;
    private final FieldErrorState errorHelper;

    public SliderField(Context context, FormField fieldData) {
        super(context);
        this.fieldData = fieldData;
        this.fieldData.view = this;
        errorHelper = new FieldErrorState(this.fieldData);

        setOrientation(LinearLayout.VERTICAL);

        // Layout params are set before any child view exists.
        applyLayoutParams();

        sliderView = new ScaleSeekBar(context, this.fieldData);
        // The field name is exposed as a content description only in debug mode.
        if (SdkTracker.debugMode) {
            sliderView.setContentDescription("_Slider_" + this.fieldData.name);
        }

        this.fieldData.view = this;

        // The slider is added first; createTitle then inserts the title at index 0, above it.
        addView(sliderView);

        // Title is inserted above the slider view
        createTitle();

        // ViewGroups skip onDraw by default. Without this line, the slider labels drawn in onDraw
        // would never appear.
        setWillNotDraw(false);

        addOnLayoutChangeListener(this::onLayoutChanged);
    }

    /**
     * Convenience method for creating a slider
     *
     * @param context initiating context
     * @param parent  view to contain the new slider field
     * @param field   data object associated with the corresponding field
     * @param order   ordering of the new slider field within the parent view
     * @return true on success
     */
    public static boolean create(Context context, ViewGroup parent, FormField field, int order) {
        LinearLayout sliderField = new SliderField(context, field);
        FormScreenBuilder.FieldViewHelper helper = FormScreenBuilder.helper;
        helper.addViewToGroup(sliderField, parent, order);
        if (parent instanceof ConstraintLayout) {
            helper.applyFieldMargins(context, field);
        }
        sliderField.invalidate();
        return true;
    }

    // Layout listener
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // When the measured size changes, reapply font and layout
        if (lastWidth != getMeasuredWidth() || lastHeight != getMeasuredHeight()) {
            // Runs only when the measured size changes. validate resets layout params, which
            // requests another layout, so calling it on every pass would keep relayouting.
            validate();
            // lastWidth and lastHeight start at 0, so the first non-empty layout always triggers
            // validate.
            lastWidth = getMeasuredWidth();
            lastHeight = getMeasuredHeight();
        }
    }

    // APPEARANCE METHODS

    /**
     * Applies the appropriate font to the field title
     */
    private void applyTitleFont() {
        if (titleView != null && titleView.label != null) {
            FontStyle.setFont(titleView.label, FontFactory.fontBold());
        }
    }

    /**
     * Creates and adds the title FormFieldView, if the raw data includes a title
     */
    private void createTitle() {
        // A null or empty title creates no title view, and titleView stays null; applyTitleFont
        // checks for that.
        if (fieldData.title == null || fieldData.title.isEmpty()) {
            return;
        }

        titleView = new FormFieldView(getContext(), fieldData);
        titleView.setFocusable(false);
        // The title is kept out of focus and accessibility traversal.
        titleView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (fieldData.params.contains("JalriRaOptionTextAlignCenter")) {
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        titleView.label.setTextColor(Color.BLACK);
        applyTitleFont();
        addView(titleView, 0);
        fieldData.view = this;
    }

    /**
     * Applies bounds, margins, etc to the form field view
     */
    protected void applyLayoutParams() {
        int pageMargin = getResources().getDimensionPixelSize(ViewIds.page_margin);
        // Footer fields drop the page margin on both sides.
        if (fieldData.isFooter()) {
            pageMargin = 0;
        }

        // add slider margins
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins here are scaled by SdkTracker.baseFontSize, not by display density. For example,
        // padding.left 2 with baseFontSize 16 and pageMargin 24 gives 56.
        int leftMargin = Math.round(fieldData.padding.left * SdkTracker.baseFontSize) + pageMargin;
        int topMargin = Math.round(fieldData.padding.top * SdkTracker.baseFontSize) + fieldData.topMargin;
        int rightMargin = Math.round(fieldData.padding.right * SdkTracker.baseFontSize) + pageMargin;
        int bottomMargin = Math.round(fieldData.padding.bottom * SdkTracker.baseFontSize);
        // A fixed extra of 5 units is added below. With baseFontSize 16, that adds 80.
        bottomMargin = bottomMargin + Math.round(5 * SdkTracker.baseFontSize);
        params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        setLayoutParams(params);
    }

    @Override
    public int getBottomMargin() {
        // Assumes the layout params are still the LinearLayout params set by applyLayoutParams.
        return ((LinearLayout.LayoutParams) getLayoutParams()).bottomMargin;
    }

    @Override
    public void validate() {
        // Reapplies the title font, the margins and the slider state; this is also triggered by
        // size changes.
        applyTitleFont();
        applyLayoutParams();
        if (sliderView != null) {
            sliderView.validate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sliderView != null) {
            // Labels are drawn on this view's canvas, offset by the slider's top, so they line up
            // with the slider inside this layout.
            sliderView.drawLabels(fieldData, canvas, sliderView.getTop());
        }
    }

    /**
     * Sets the checked value of the slider based on an option value.
     * The progress is the option's index divided by the last index, multiplied by the range of the seekbar.
     *
     * @param initialOptionValue the value of one of the possible slider options
     */
    public void setCheckOnForOptionValue(String initialOptionValue) {
        // With fewer than two options, size - 1 would be zero in the progress formula, so nothing
        // is set.
        if (fieldData.options.size() < 2) {
            return;
        }
        for (int i = 0; i < fieldData.options.size(); i++) {
            FieldOption option = fieldData.options.get(i);
            if (option.value.equals(initialOptionValue)) {
                int currentPosition = fieldData.options.indexOf(option);
                // Example: 5 options, a match at index 2 and max 100 give 2 / 4 * 100 = 50.
                int newProgress = Math.round(((float) currentPosition / ((float) fieldData.options.size() - 1)) * sliderView.getMax());
                // Set properly and update view
                sliderView.hasSelection = true;
                sliderView.setProgress(newProgress);
                // The first matching option wins. With no match, the slider is left unchanged.
                break;
            }
        }
    }

    // BEGIN ValidatableField METHODS

    @Override
    public void setErrorStatus(boolean isInError) {
        errorHelper.setErrorStatus(isInError);
        // Error state goes to both the helper and the seek bar, and the seek bar is then redrawn
        // to show it.
        sliderView.setErrorStatus(isInError);
        sliderView.invalidate();
    }

    // BEGIN FormElement METHODS

    @Override
    public void setFieldValue(Object value) {
        // Values that are not Strings are ignored.
        if (value instanceof String) {
            setCheckOnForOptionValue((String) value);
        }
    }

    @Override
    public boolean isEditable() {
        return sliderView.isCommitted();
    }

    @Override
    public void reset() {

    }

    @Override
    public FormField getField() {
        return fieldData;
    }

    @Override
    public String getFieldErrorMessage() {
        // The title, with any trailing asterisk stripped, is inserted into the localized template.
        return SdkTracker.appTheme.localize("%s field is missing", SdkUtils.stripTrailingAsterisk(getField().title));
    }

    public int getFieldScore() {
        return sliderView.getFieldScore();
    }

    @Override
    public Object getFieldValue() {
        return sliderView.getFieldValue();
    }

    @Override
    public boolean isValid() {
        return errorHelper.isValid();
    }

    @Override
    public void setErrorMessage(String message) {
        errorHelper.setErrorMessage(message);
    }

    // BEGIN ScaleSeekBar DELEGATE METHODS

    public void setOnSeekBarProgressChangeListener(SeekListener listener) {
        sliderView.setOnSeekBarProgressChangeListener(listener);
    }
}
