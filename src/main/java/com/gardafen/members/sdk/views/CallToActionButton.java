/*
 * Builds a bordered call-to-action row for a form field and draws its outline itself. The
 * constructor reads colors, margins and text from the FormField. When the directly preceding field
 * is also one of these buttons, it joins the two by flagging the earlier one's bottom and its own
 * top, and those flags pick which outline shape is drawn. onMeasure caches the size, border width
 * and corner radius whenever the size changes and drops the cached Path. onDraw then rebuilds the
 * Path lazily, fills it and strokes it. An optional subtitle view is created on the first
 * setSubtitle call and placed with a ConstraintSet.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;

import app.res.DrawableIds;
import app.res.ItemIds;
import app.res.ViewIds;

import app.display.DensityUtils;
import app.ui.AppUtils;
import app.ui.FontFactory;
import app.ui.PulseColors;
import app.ui.ShapePaths;
import app.ui.form.Alignment;
import app.ui.form.FormScreenBuilder;

public final class CallToActionButton extends CtaFieldView {
    public static String settingsButtonId = "settingsButton";
    private TextView subtitleView;

    private Paint backgroundPaint;
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int lastWidth;
    private int lastHeight;
    private float borderWidth;
    private float cornerRadius;
    private Path borderPath;
    private boolean topRounded;
    private boolean bottomRounded;
    private int textColor = Color.BLACK;
    /**
     * Kept for getBorderWidth, getCornerRadius and getBottomMargin; getBottomMargin reads
     * item.params without a null check, so it needs a non-null item.
     */
    private FormField item;

    public CallToActionButton(Context context, FormField item) {
        super(context, item);
        this.item = item;
        // The outline is painted in onDraw; while willNotDraw is set, Android can skip onDraw and
        // no border or fill would appear.
        setWillNotDraw(false);

        // With a null item nothing below runs: no margins, colors, text or background are set, and
        // the border keeps its default paint.
        if (item == null) return;

        // The border width in pixels, used below to pull the top margin up by that amount.
        int padding = getResources().getDimensionPixelSize(ViewIds.ctaBorderWidth);
        int defaultMargin = getResources().getDimensionPixelSize(ViewIds.ctaSideMargin);
        // Footer buttons get no side margin; all others get the side margin from resources on both
        // sides.
        int sideMargin = item.isFooter() ? 0 : defaultMargin;

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.MITER);

        // Only a layout with a background color gets a fill paint; onDraw skips the fill while
        // this stays null.
        if (item.layout != null && item.layout.backgroundColor != null) {
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(PulseColors.resolveColor(context, item.layout.backgroundColor));
        }

        // An empty color name uses a fixed border color instead of resolving a name.
        if (item.color.isEmpty()) {
            borderPaint.setColor(0xFFA9A9A9);
        } else  {
            borderPaint.setColor(PulseColors.resolveColor(context, item.color));
        }

        // Padding values are in units of the base font size. Example: side margin 16 px,
        // padding.left 1.5 and baseFontSize 16 give a left margin of 16 + 24 = 40 px. The top
        // margin also adds item.topMargin and subtracts the border width.
        fieldLayoutParams.setMargins(
                sideMargin + Math.round(item.padding.left * SdkTracker.baseFontSize),
                item.topMargin + Math.round(item.padding.top * SdkTracker.baseFontSize) - padding,
                sideMargin + Math.round(item.padding.right * SdkTracker.baseFontSize),
                Math.round(item.padding.bottom * SdkTracker.baseFontSize));
        setLayoutParams(fieldLayoutParams);

        if(!item.textColor.isEmpty()) {
            textColor = PulseColors.resolveColor(context, item.textColor);
        }

        // An empty title leaves the label unset and skips font setup and the debug content
        // description.
        if (!item.title.isEmpty()) {
            getLabel().setText(item.title);
            getLabel().setTextColor(textColor);
            updateFonts();

            // Example: name cta1 and title Next give the description
            // _CallToActionButton_cta1|NEXT.
            if (SdkTracker.debugMode) {
                setContentDescription(
                        String.format("_CallToActionButton_%s|%s",
                                item.name,
                                item.title.toUpperCase()));
            }
        }

        String iconColorName;
        // Icon tint order: a non-empty iconColor string in the field data, else the field's text
        // color, else lightGray.
        Object discColor = AppUtils.getFieldDataValue(item, "iconColor");
        if (discColor instanceof String && !((String) discColor).isEmpty()) {
            iconColorName = (String) discColor;
        } else {
            if (!item.textColor.isEmpty()) {
                iconColorName = item.textColor;
            } else {
                iconColorName = "lightGray";
            }
        }

        getIcon().setColorFilter(PulseColors.resolveColor(context, iconColorName));

        // a button directly following another button joins with it
        final Pair<FormField, View> prev = AppUtils.findPreviousField(item);
        // When paired, the earlier button flags its bottom and this one its top, and each resets
        // its background resource; otherwise only the background is set.
        if (isPairedWith(prev.first, prev.second)) {
            ((CallToActionButton) prev.second).markBottomRounded();
            markTopRounded();
        } else {
            setDefaultBackground();
        }

        // 24 dp goes on both horizontal sides, while the vertical padding already set is kept.
        final int horizontalPadding = DensityUtils.intDpToPx(24);

        setPadding(horizontalPadding,
                getPaddingTop(),
                horizontalPadding,
                getPaddingBottom());
        setTextAlign(Alignment.LEFT);
    }

    /**
     * A previous button marked JalriRaOptionIsLast ends its group, so it never pairs with the next
     * one.
     */
    private boolean isPairedWith(FormField prev, View prevView) {
        // Short-circuit: prev.params is read only when the previous view is a CallToActionButton.
        return prevView instanceof CallToActionButton && !prev.params.contains("JalriRaOptionIsLast");
    }

    private void markTopRounded() {
        topRounded = true;
        setDefaultBackground();
    }

    private void markBottomRounded() {
        bottomRounded = true;
        setDefaultBackground();
    }

    private void setDefaultBackground() {
        setBackgroundResource(DrawableIds.ctaBackground);
    }

    /**
     * A layout thickness is scaled by the base font size, so 0.125 with baseFontSize 16 gives 2
     * px; without one, the resource dimension is used.
     */
    private float getBorderWidth() {
        return item != null && item.layout != null && item.layout.borderThickness != null ?
                item.layout.borderThickness * SdkTracker.baseFontSize :
                getResources().getDimension(ViewIds.ctaBorderWidth);
    }

    /**
     * Uses the same scaling as the border width; without a layout value the radius comes from
     * SdkTracker.getDimensionPx().
     */
    private float getCornerRadius() {
        return item != null && item.layout != null && item.layout.cornerRadius != null ?
                item.layout.cornerRadius * SdkTracker.baseFontSize :
                SdkTracker.getDimensionPx();
    }

    /**
     * Passes half the stroke width to every shape builder. The flags pick the shape: top only
     * gives bottomRoundedPath, both give rectPath, bottom only gives tabShapePath, and neither
     * gives roundedRectPath.
     */
    private void updatePath() {
        float halfBorderWidth = borderWidth / 2;
        if (topRounded) {
            borderPath = ShapePaths.bottomRoundedPath(lastWidth, lastHeight, halfBorderWidth, cornerRadius);

            // Both flags set means the button sits between two others; the rectangle replaces the
            // path built just above.
            if (bottomRounded) {
                borderPath = ShapePaths.rectPath(lastWidth, lastHeight, halfBorderWidth);
            }
        } else if (bottomRounded) {
            borderPath = ShapePaths.tabShapePath(lastWidth, lastHeight, halfBorderWidth, cornerRadius);
        } else {
            borderPath = ShapePaths.roundedRectPath(lastWidth, lastHeight, halfBorderWidth, cornerRadius);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Recomputes only when the measured size changes, so repeated measure passes at the same
        // size keep the cached path.
        if (lastWidth != getMeasuredWidth() || lastHeight != getMeasuredHeight()) {
            lastWidth = getMeasuredWidth();
            lastHeight = getMeasuredHeight();

            // CLEAR PATH SO THAT ANY CALLS TO DRAW FORCE UPDATE
            borderWidth = getBorderWidth();
            borderPaint.setStrokeWidth(borderWidth);
            cornerRadius = getCornerRadius();
            borderPath = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on the first draw after a size change; this relies on onMeasure
        // having filled lastWidth, lastHeight and the stroke values.
        if (borderPath == null) updatePath();
        // The fill is drawn first and the stroke over it, so the border stays on top.
        if (backgroundPaint != null) {
            canvas.drawPath(borderPath, backgroundPaint);
        }
        canvas.drawPath(borderPath, borderPaint);
    }

    public static boolean addCallToActionButton(Context context,
                                                ViewGroup container,
                                                FormField item,
                                                int index) {
        // A button with no image gets a default forward icon name; this writes into the field
        // object itself.
        if (TextUtils.isEmpty(item.image)) {
            item.image = "icn_carrot_fwd_12";
        }

        final CallToActionButton cta = new CallToActionButton(context, item);

        final FormScreenBuilder.FieldViewHelper helper = FormScreenBuilder.helper;
        boolean success = helper.addFieldToGroup(context, container, index, cta, item);
        // For ConstraintLayout containers, margins are applied only after the button has been
        // added.
        if (container instanceof ConstraintLayout) {
            helper.applyFieldMargins(context, item);
        }

        return success;
    }

    private void layoutSubtitleView() {
        // Does nothing until setSubtitle has created the view.
        if (subtitleView == null) {
            return;
        }

        final ConstraintSet constraintSet = new ConstraintSet();
        final int subtitleId = subtitleView.getId();

        // Cloning starts from the current constraints of every child, so applying the set keeps
        // them.
        constraintSet.clone(this);

        // Width 0 lets the horizontal chain between the two anchors size the subtitle, with 8 dp
        // on each side.
        constraintSet.constrainWidth(subtitleId, 0);
        constraintSet.constrainHeight(subtitleId, ConstraintSet.WRAP_CONTENT);
        constraintSet.addToHorizontalChainRTL(subtitleId, ItemIds.subtitleStartAnchor,
                ItemIds.subtitleEndAnchor);
        constraintSet.centerVertically(subtitleId, ConstraintSet.PARENT_ID);
        constraintSet.setMargin(subtitleId, ConstraintSet.START, DensityUtils.intDpToPx(8));
        constraintSet.setMargin(subtitleId, ConstraintSet.END, DensityUtils.intDpToPx(8));

        constraintSet.applyTo(this);
        ConstraintSetKt.applyFlowVisibility(constraintSet, this);
    }

    private void updateFonts() {
        if (subtitleView != null) {
            FontStyle.setFont(subtitleView, FontFactory.fieldBodyFont());
        }

        // The label font depends on SdkTracker.loadDimensionPx(), while the subtitle always gets
        // the field body font.
        if (SdkTracker.loadDimensionPx()) {
            FontStyle.setFont(getLabel(), FontFactory.cellToActionButtonFont());
        } else {
            FontStyle.setFont(getLabel(), FontFactory.fieldBodyFont());
        }
    }

    public void setSubtitle(String subtitle, int color, boolean bold) {
        // The subtitle view is created and laid out once; later calls only change its text, color
        // and weight.
        if (subtitleView == null) {
            final int id = ViewGroup.generateViewId();

            subtitleView = new TextView(getContext());
            subtitleView.setId(id);
            subtitleView.setGravity(Gravity.END);
            addView(subtitleView);

            layoutSubtitleView();
            // Runs after the view exists so the subtitle gets its font.
            updateFonts();
        }

        subtitleView.setText(subtitle);
        subtitleView.setTextColor(color);

        final FontStyle style = FontFactory.fieldBodyFont();

        // Bold picks the bold variant of the field body font and otherwise its light variant,
        // replacing the typeface set by updateFonts.
        if (bold) {
            subtitleView.setTypeface(style.inBold().getTypeface());
        } else {
            subtitleView.setTypeface(style.inLight().getTypeface());
        }
    }

    @Override
    public void validate() {
        // Validation here only reapplies fonts.
        updateFonts();
    }

    @Override
    public int getBottomMargin() {
        // The last button of a group gets the bottom margin from resources; every other one
        // returns 0.
        if (item.params.contains("JalriRaOptionIsLast")) {
            return getResources().getDimensionPixelSize(ViewIds.ctaLastItemBottomMargin);
        }
        return 0;
    }

    /** Constraint set helpers. */
    private static final class ConstraintSetKt {
        /**
         * Applying a constraint set also sets the visibility it holds for each view; this puts
         * back the visibility the views had, so hidden views stay hidden.
         */
        static void applyFlowVisibility(ConstraintSet constraintSet, ConstraintLayout layout) {
            // Copies each child's current visibility into the set, keyed by view id.
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                constraintSet.setVisibility(child.getId(), child.getVisibility());
            }
        }
    }
}
