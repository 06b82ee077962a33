/*
 * Provides the shared frame for form field views: each one is a RelativeLayout bound to a
 * FormField, and it links the field back to the view when constructed. Subclasses build their
 * content with the add helpers. iconView must be assigned before addTitle, and addTitle must run
 * before addBottomDivider, because the title's layout rules and the bottom divider's alignment
 * read those views. applyMargins turns the field's padding, the density and the option flags in
 * params into LinearLayout margins. Focus changes recolour both dividers through setHighlighted
 * and dividerColor.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.ItemIds;
import app.res.ViewIds;
import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.PulseColors;
import app.ui.SdkUtils;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

public abstract class BaseFieldView extends RelativeLayout implements FormElement {
    protected MainActivity activity;
    protected View bottomDivider;
    /**
     * Display density is cached once and used to turn the field's dp padding values into pixels.
     */
    protected float density;
    protected FormField field;
    public ImageView iconView;
    protected View topDivider;
    protected TextView titleView;

    public BaseFieldView(MainActivity mainActivity, FormField formField) {
        super(mainActivity);
        this.density = mainActivity.getResources().getDisplayMetrics().density;
        this.activity = mainActivity;
        this.field = formField;
        // Back-link from the field to this view, so anything holding only the FormField can reach
        // its view.
        formField.view = this;
        // Before API level 26 the field background drawable is set here; from 26 on the view keeps
        // its default background.
        if (Build.VERSION.SDK_INT < 26) {
            setBackgroundResource(DrawableIds.fieldBackground);
        }
    }

    /**
     * validate calls this again, so the title picks up the current body font each time validation
     * runs.
     */
    protected void applyTitleFont() {
        FontStyle.setFont(this.titleView, FontFactory.fieldBodyFont());
    }

    protected void addDefaultTitle() {
        // -16777216 is 0xFF000000, opaque black.
        addTitle(-16777216);
    }

    protected void applyMargins() {
        // The horizontal margin is doubled for indented options and zeroed for footers, then
        // applied on both the left and right sides.
        int dimensionPixelSize = getResources().getDimensionPixelSize(ViewIds.horizontalMargin);
        // The bottom margin is the bottom padding in pixels minus one divider height: bottom
        // padding 10 at density 2 with a 1px divider gives 19px.
        int round = Math.round(this.field.padding.bottom * this.density) - getResources().getDimensionPixelSize(ViewIds.dividerHeight);
        if (this.field.params.contains("JalriRaOptionIndent")) {
            dimensionPixelSize *= 2;
        }
        if (this.field.isFooter()) {
            dimensionPixelSize = 0;
        }
        // Dropdown conditional switch fields replace that bottom margin with the dropdown spacing.
        // They also write the field's own topMargin: the spacing for a first dropdown unless
        // vertical padding is skipped, otherwise 0. That topMargin is read again below.
        if (this.field.params.contains("JalriRaOptionDropdownConditionalSwitch")) {
            if (this.field.params.contains("JalriRaOptionDropdownFirst") && !this.field.params.contains("JalriRaOptionSkipVerticalPadding")) {
                this.field.topMargin = getResources().getDimensionPixelSize(ViewIds.dropdownSpacing);
            } else {
                this.field.topMargin = 0;
            }
            round = getResources().getDimensionPixelSize(ViewIds.dropdownSpacing);
        }
        // Match-parent width and wrap-content height; LinearLayout params only take effect while
        // the parent is a LinearLayout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        // The left margin is the horizontal margin plus the left padding in pixels; the top margin
        // adds the field's topMargin to the top padding.
        int round2 = dimensionPixelSize + Math.round(this.field.padding.left * this.density);
        int round3 = Math.round(this.field.padding.top * this.density);
        FormField formField = this.field;
        layoutParams.setMargins(round2, round3 + formField.topMargin, dimensionPixelSize + Math.round(formField.padding.right * this.density), round);
        setLayoutParams(layoutParams);
    }

    protected void addTopDivider() {
        // With no alignment rule, the top divider sits at the top of this RelativeLayout, one
        // divider height tall.
        this.topDivider = new View(this.activity);
        LayoutParams layoutParams = new LayoutParams(-1, getResources().getDimensionPixelOffset(ViewIds.dividerHeight));
        this.topDivider.setLayoutParams(layoutParams);
        this.topDivider.setBackgroundColor(getResources().getColor(ColorRes.divider));
        addView(this.topDivider);
    }

    protected void addBottomDivider() {
        this.bottomDivider = new View(this.activity);
        this.bottomDivider.setId(ItemIds.bottomDivider);
        LayoutParams layoutParams = new LayoutParams(-1, getResources().getDimensionPixelOffset(ViewIds.dividerHeight));
        // Aligns the divider's bottom edge with the title's bottom edge (rule 8, ALIGN_BOTTOM), so
        // titleView must already exist; call addTitle first.
        layoutParams.addRule(8, this.titleView.getId());
        this.bottomDivider.setLayoutParams(layoutParams);
        this.bottomDivider.setBackgroundColor(getResources().getColor(ColorRes.divider));
        addView(this.bottomDivider);
    }

    protected int dividerColor(boolean highlighted) {
        // A highlighted divider uses the screen's bar colour when both the field and its screen
        // exist, and the highlight resource otherwise; an unhighlighted divider uses the plain
        // divider colour.
        if (highlighted) {
            FormField formField = this.field;
            if (formField != null) {
                Screen screen = formField.screen;
                if (screen != null) {
                    return PulseColors.resolveColor(this.activity, screen.barColor);
                }
            }
            return getResources().getColor(ColorRes.highlight);
        }
        return getResources().getColor(ColorRes.divider);
    }

    @Override
    protected void onFocusChanged(boolean z, int i, Rect rect) {
        super.onFocusChanged(z, i, rect);
        // Losing focus always clears the highlight; gaining focus highlights only outside touch
        // mode, so keyboard or directional navigation shows it and a tap does not.
        if (!z) {
            setHighlighted(false);
        } else if (!isInTouchMode()) {
            setHighlighted(true);
        }
    }

    protected void setHighlighted(boolean z) {
        // Both dividers are recoloured together, so topDivider and bottomDivider must both be
        // added before the view can take focus.
        int color = dividerColor(z);
        this.topDivider.setBackgroundColor(color);
        this.bottomDivider.setBackgroundColor(color);
    }

    @Override
    public FormField getField() {
        return this.field;
    }

    @Override
    public abstract Object getFieldValue();

    @Override
    public abstract void setFieldValue(Object obj);

    protected void addTitle(int i) {
        // Builds a left-aligned title with a scaled minimum height, equal padding on every side,
        // end ellipsis and vertical centring (gravity 16); the colour argument is an ARGB int.
        this.titleView = new TextView(this.activity);
        this.titleView.setMinimumHeight(this.activity.getScaledSize(ViewIds.fieldMinHeight));
        LayoutParams layoutParams = new LayoutParams(-2, -2);
        layoutParams.addRule(9);
        ImageView imageView = this.iconView;
        // With an icon present, the title is placed left of it (rule 0, LEFT_OF), so iconView
        // needs its id before this call; without an icon the title keeps a 20dp right margin
        // instead.
        if (imageView != null) {
            layoutParams.addRule(0, imageView.getId());
        } else {
            layoutParams.rightMargin = Math.round(this.density * 20.0f);
        }
        int dimensionPixelSize = getResources().getDimensionPixelSize(ViewIds.titlePadding);
        this.titleView.setPadding(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setId(ItemIds.fieldTitle);
        this.titleView.setLayoutParams(layoutParams);
        applyTitleFont();
        this.titleView.setTextColor(i);
        this.titleView.setGravity(16);
        this.titleView.setLetterSpacing(SdkUtils.getPlaceholderScale(getContext()));
        addView(this.titleView);
    }

    @Override
    public void validate() {
        // Validation here only refreshes the title font; value handling is left to the subclasses.
        applyTitleFont();
    }

    @Override
    public int getBottomMargin() {
        // Only fields flagged JalriRaOptionIsLast get a bottom margin, taken from the last-field
        // resource; every other field gets 0.
        return this.field.params.contains("JalriRaOptionIsLast") ? getResources().getDimensionPixelSize(ViewIds.lastFieldBottomMargin) : 0;
    }
}
