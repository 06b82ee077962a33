/*
 * Builds a tappable row for a form field, made of an optional tinted icon and an optional bold
 * label. It registers itself on `field.view` and passes clicks on to `field.clickActionListener`.
 * The constructor picks layout params from `field.params`: the single-line and same-line options
 * get `RelativeLayout` params, and all others get `LinearLayout` params. It then adds
 * `field.padding`, scaled by screen density, to the margins. The row holds no value of its own,
 * and `validate` only reapplies the bold label font. `addToGroup` builds the row and hands it to
 * `FormScreenBuilder.helper`.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.ui.form.FormScreenBuilder;
import app.res.DrawableIds;
import app.res.ViewIds;


import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.PulseColors;

import accessibility.FormFieldAccessibility;

public final class ImageLabelButton extends LinearLayout implements FormElement {
    static public String buttonTypeName = "button";
    private FormTextLabelTextView labelView;
    private FormField field;

    public ImageLabelButton(Activity activity, FormField field) {
        super(activity);
        this.field = field;
        // Links the field back to this view, so code that holds only the `FormField` can reach the
        // row.
        field.view = this;

        float scale = getResources().getDisplayMetrics().density;
        // Runs before any child is added. In the linear case it may also set this row's own
        // content gravity.
        setLayoutPosition(scale);

        if (!field.image.isEmpty()) {
            ImageView iView = new ImageView(activity);
            iView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // Turns the image name into drawable resource form. For example, "icn-add-white"
            // becomes "icn_add_white".
            String lowerImage = field.image.toLowerCase();
            lowerImage = lowerImage.replace("-", "_");
            int resId = activity.getResources().getIdentifier(lowerImage, "drawable", activity.getPackageName());
            // `getIdentifier` returns 0 when no drawable has that name. The `ImageView` is then
            // still added, but with no image.
            if (resId != 0) {
                iView.setImageResource(resId);
            }
            // The icon is tinted with the field's resolved color, or black when no color is given.
            if (!field.color.isEmpty()) {
                iView.setColorFilter(PulseColors.resolveColor(activity, field.color));
            } else {
                iView.setColorFilter(Color.BLACK);
            }

            // The icon is hidden from screen readers, so the title and content description carry
            // the meaning.
            iView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(iView);
        }
        if (!field.title.isEmpty()) {
            labelView = new FormTextLabelTextView(activity, field);
            labelView.setText(field.title);
            labelView.relinkText();
            addView(labelView);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A 10dp gap between icon and label. For example, at density 2.0 it is 20px.
            lp.leftMargin = Math.round(10 * scale);
            lp.gravity = Gravity.CENTER_VERTICAL;
            labelView.setLayoutParams(lp);
        }
        // Does nothing when the title is empty, because `labelView` then stays null.
        applyBoldLabelFont();

        // `clickListener` is a field initializer. It has already run after `super(activity)`, so
        // it is non-null here.
        setOnClickListener(clickListener);
        setFocusable(true);
        // Keeps focus on the row itself, so the row acts as a single button and not as separate
        // icon and label.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (!field.title.isEmpty()) {
            setContentDescription(field.title);
        }
        setBackgroundResource(DrawableIds.buttonBackground);
        // `labelView` may be null here when the field has no title.
        ViewCompat.setAccessibilityDelegate(this, new FormFieldAccessibility(this, field, labelView));
    }

    static public boolean addToGroup(MainActivity activity,
                                     ViewGroup group,
                                     FormField field,
                                     int fieldId) {
        ImageLabelButton button = new ImageLabelButton(activity, field);
        // The result of `addFieldToGroup` is returned as is. For `ConstraintLayout` groups, field
        // margins are applied after the view has been added.
        boolean add = FormScreenBuilder.helper.addFieldToGroup(activity, group, fieldId, button, field);
        if (group instanceof ConstraintLayout) {
            FormScreenBuilder.helper.applyFieldMargins(activity, field);
        }
        return add;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no listener set, a tap does nothing.
            if (field.clickActionListener != null) {
                field.clickActionListener.onClick(field);
            }
        }
    };

    private void applyBoldLabelFont() {
        if (labelView != null) {
            FontStyle.setFont(labelView, FontFactory.fieldBodyFont().inBold());
        }
    }

    private LayoutParams getLinearLayoutPosition() {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The first matching option wins. For example, params holding both Center and Right give
        // `CENTER_HORIZONTAL`. `JalriRaOptionGravityCenter` centers this row's content and leaves
        // the params' gravity unset.
        if (field.params.contains("JalriRaOptionCenter")) {
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (field.params.contains("JalriRaOptionRight")) {
            lp.gravity = Gravity.END;
        } else if (field.params.contains("JalriRaOptionLeft")) {
            lp.gravity = Gravity.START;
        } else if (field.params.contains("JalriRaOptionGravityCenter")) {
            setGravity(Gravity.CENTER);
        }
        return lp;
    }

    private RelativeLayout.LayoutParams getRelativeLayoutPosition() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Only right alignment is handled. Any other option leaves the default placement in the
        // parent.
        if (field.params.contains("JalriRaOptionRight")) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        return lp;
    }

    private void setLayoutPosition(float scale) {
        ViewGroup.MarginLayoutParams lp;
        int leftMargin, rightMargin;
        // Single-line rows start with no edge margins. Other rows get `fieldEdgeMargin` on both
        // sides, except that footers get no left edge margin.
        if (isSingleLine()) {
            // relative layout params
            lp = getRelativeLayoutPosition();
            leftMargin = 0;
            rightMargin = 0;
        } else {
            // linear layout params
            lp = getLinearLayoutPosition();
            rightMargin = getResources().getDimensionPixelSize(ViewIds.fieldEdgeMargin);
            leftMargin = (field.isFooter()) ? 0 :
                    getResources().getDimensionPixelSize(ViewIds.fieldEdgeMargin);
        }

        // Padding is scaled by density and added to the edge margins. For example, a left padding
        // of 8 at density 2 with a 16px edge margin gives 16 + 16 = 32px. `field.topMargin` is
        // added without scaling.
        leftMargin += Math.round(field.padding.left * scale);
        int topMargin = Math.round(field.padding.top * scale);
        topMargin += field.topMargin;
        rightMargin += Math.round(field.padding.right * scale);
        int bottomMargin = Math.round(field.padding.bottom * scale);
        lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        setLayoutParams(lp);
    }

    private boolean isSingleLine() {
        return (field.params.contains("JalriRaOptionSingleLine")
                || field.params.contains("JalriRaOptionSameLine"));
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public int getBottomMargin() {
        // This row asks for no extra bottom spacing.
        return 0;
    }

    @Override
    public void validate() {
        // Validation here only reapplies the bold label font.
        applyBoldLabelFont();
    }

    @Override
    public void reset() {

    }

    @Override
    public Object getFieldValue() {
        // A button carries no form value, so nothing is submitted for it.
        return null;
    }

    @Override
    public void setFieldValue(Object val) {

    }
}
