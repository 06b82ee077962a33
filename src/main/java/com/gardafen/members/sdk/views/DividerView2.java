package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.data.FormField;

import app.res.ViewIds;

import app.ui.FormElement;
import app.ui.PulseColors;
import app.ui.SdkUtils;
import app.ui.form.FormScreenBuilder;

/**
 * A basic horizontal line that separates fields or text.
 */
public final class DividerView2 extends View implements FormElement {
    /**
     * Type key for this view kind.
     */
    public static String TYPE = "divider";
    private FormField fieldData;

    /**
     * Constructor
     *
     * @param context initiating context
     * @param field   data object associated with the corresponding field
     */
    public DividerView2(Context context, FormField field) {
        super(context);
        fieldData = field;

        // Set properties using viewData from the view's respective FormField data object
        if (!field.color.isEmpty()) {
            setBackgroundColor(PulseColors.resolveColor(context, field.color));
        } else {
            // Default of black
            setBackgroundColor(Color.BLACK);
        }

        float scale = getResources().getDisplayMetrics().density;

        // Worked numbers: text "3" at density 2.5 gives 7.5, which rounds to 8px. With no value at
        // density 2.5, Math.round(2.5f) gives 3px.
        int dividerHeight = SdkUtils.parseIntOrDefault(field.text);

        // text is an alternate line-height for divider in dp
        // without a value (-1) the line is 1dp high
        if (dividerHeight == -1) {
            dividerHeight = Math.round(scale);
        } else {
            dividerHeight = Math.round(dividerHeight * scale);
        }

        // Prepend page margin as current view layout margin
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight);
        // The page margin is added to both horizontal sides on top of the field's own padding.
        int pageMargin = getResources().getDimensionPixelSize(ViewIds.page_margin);

        // Edge-to-edge drops only the page margin; the field padding still applies.
        if (field.params.contains("JalriRaOptionEdgeToEdge")) {
            pageMargin = 0;
        }

        int left = Math.round(field.padding.left * scale) + pageMargin;
        // topMargin is added in pixels without density scaling.
        int top = Math.round(field.padding.top * scale) + field.topMargin;
        int right = Math.round(field.padding.right * scale) + pageMargin;
        int bottom = Math.round(field.padding.bottom * scale);

        params.setMargins(left, top, right, bottom);

        setLayoutParams(params);
    }

    // convenience

    /**
     * Convenience method for creating a divider and placing it in the appropriate parent view
     *
     * @param context initiating context
     * @param parent  view to contain the new divider view
     * @param field   data object associated with the corresponding field
     * @param order   ordering of the new divider view within the parent view
     * @return true on success
     */
    public static boolean create(Context context, ViewGroup parent, FormField field, int order) {
        DividerView2 divider = new DividerView2(context, field);
        FormScreenBuilder.FieldViewHelper helper = FormScreenBuilder.helper;
        helper.addViewToGroup(divider, parent, order);
        // Only ConstraintLayout parents get margins from the helper. Other parents keep the
        // LinearLayout params set in the constructor.
        if (parent instanceof ConstraintLayout) {
            helper.applyFieldMargins(context, field);
        }
        // Always returns true.
        return true;
    }

    // BEGIN FormElement METHODS

    @Override
    public void reset() {
        // no op
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public FormField getField() {
        return fieldData;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void validate() {

    }

    @Override
    public void setFieldValue(Object value) {

    }
}
