package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.spinner.ProgressSpinner;

import accessibility.ButtonAccessibility;
import app.res.ItemIds;
import app.res.ViewIds;
import app.ui.FontFactory;
import app.ui.FormElement;
import app.ui.LifecycleListener;
import app.ui.PulseColors;
import app.ui.form.Alignment;

/**
 * Button row of a form: the field title in a label, the field image at the end (a chevron for
 * call-to-action buttons) and a progress spinner that takes the image's place while the button's
 * request runs. A tap runs the field's clickActionListener. The label and the image carry the
 * ids ItemIds.subtitleStartAnchor and ItemIds.subtitleEndAnchor, so subclasses can chain more
 * views between them. The button holds no value.
 */
public class CtaFieldView extends ConstraintLayout implements FormElement, LifecycleListener {

    /** Full width and wrapped height; subclasses add margins and set it again. */
    protected LinearLayout.LayoutParams fieldLayoutParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Null for a field-less button. Every use of field checks for that.
     */
    private final FormField field;
    private final TextView label;
    private final ImageView icon;
    private final ProgressSpinner spinner;
    /**
     * Stays 0 until updateBackgroundColor is called.
     */
    private int bgColor;

    public CtaFieldView(Context context, FormField field) {
        super(context);
        this.field = field;

        label = new TextView(context);
        // Subclasses chain their own views between these two ids, so the ids must stay on the
        // label and the image.
        label.setId(ItemIds.subtitleStartAnchor);
        label.setGravity(Gravity.CENTER);
        // The label and the image are hidden from accessibility because the row's own delegate,
        // which is given the label, speaks for the button.
        label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        FontStyle.setFont(label, FontFactory.fieldBodyFont());
        addView(label);

        icon = new ImageView(context);
        icon.setId(ItemIds.subtitleEndAnchor);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(icon);

        spinner = new ProgressSpinner(context);
        // The spinner needs an id so the constraint set can place it.
        spinner.setId(View.generateViewId());
        // Hidden until onStart.
        spinner.setVisibility(GONE);
        addView(spinner);

        setMinHeight(getResources().getDimensionPixelSize(ViewIds.ctaMinHeight));
        // Must follow the addView calls, because applyTo only constrains children that are already
        // in the layout.
        layoutChildren();
        setLayoutParams(fieldLayoutParams);

        // A field-less button (a sticky copy, a dialog button) is only the empty row.
        if (field == null) {
            return;
        }
        // Only a real field points back to this view.
        field.view = this;

        if (field.title != null) {
            label.setText(field.title);
        }
        // An empty colour string counts as no colour.
        if (field.textColor != null && !field.textColor.isEmpty()) {
            label.setTextColor(PulseColors.resolveColor(context, field.textColor));
        }
        if (field.color != null && !field.color.isEmpty()) {
            updateBackgroundColor(PulseColors.resolveColor(context, field.color));
        }
        // Called even without an image, so the image is GONE and takes no room.
        setIconImage(field.image);

        // Only a field-backed button is clickable. A field-less row returns before this and never
        // gets a click listener.
        setClickable(true);
        setFocusable(true);
        setOnClickListener(v -> onClicked());
        ViewCompat.setAccessibilityDelegate(this, new ButtonAccessibility(this, field, label));
    }

    /**
     * Label from the start edge to the image, image and spinner at the end edge, all centred
     * vertically.
     */
    private void layoutChildren() {
        int iconSize = getResources().getDimensionPixelSize(ViewIds.ctaIconSize);
        int margin = getResources().getDimensionPixelSize(ViewIds.ctaInnerMargin);
        ConstraintSet set = new ConstraintSet();
        set.clone(this);

        // A width of 0 means match constraints: the label stretches from the start margin to the
        // image.
        set.constrainWidth(label.getId(), 0);
        set.constrainHeight(label.getId(), ConstraintSet.WRAP_CONTENT);
        set.connect(label.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, margin);
        // The label ends at the image. When the image is GONE, ConstraintLayout collapses it at
        // the end edge and the label takes the freed width.
        set.connect(label.getId(), ConstraintSet.END, icon.getId(), ConstraintSet.START, margin);
        set.centerVertically(label.getId(), ConstraintSet.PARENT_ID);

        // The image and the spinner share one square at the same place, so the spinner covers
        // exactly the image's slot.
        for (int id : new int[]{icon.getId(), spinner.getId()}) {
            set.constrainWidth(id, iconSize);
            set.constrainHeight(id, iconSize);
            set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, margin);
            set.centerVertically(id, ConstraintSet.PARENT_ID);
        }
        set.applyTo(this);
    }

    /**
     * Shows the drawable named by the field image (lower case, dashes as underscores); without
     * one the image takes no room.
     */
    private void setIconImage(String image) {
        int resId = 0;
        if (image != null && !image.isEmpty()) {
            // For example, "Arrow-Right" looks up "arrow_right". getIdentifier returns 0 when no
            // such drawable exists.
            resId = getResources().getIdentifier(image.toLowerCase().replace("-", "_"),
                    "drawable", getContext().getPackageName());
        }
        if (resId != 0) {
            icon.setImageResource(resId);
            icon.setVisibility(VISIBLE);
        } else {
            icon.setImageDrawable(null);
            icon.setVisibility(GONE);
        }
    }

    /** Runs the field's listener; nothing happens while the button is disabled or loading. */
    private void onClicked() {
        // A visible spinner means the request is running, so taps made meanwhile do not start it
        // again.
        if (!isEnabled() || spinner.getVisibility() == VISIBLE) {
            return;
        }
        if (field != null && field.clickActionListener != null) {
            field.clickActionListener.onClick(field);
        }
    }

    public TextView getLabel() {
        return label;
    }

    public ImageView getIcon() {
        return icon;
    }

    public void setText(String text) {
        label.setText(text);
    }

    /** LEFT and RIGHT align the label to the start or end edge; CENTER centres it. */
    public void setTextAlign(Alignment alignment) {
        switch (alignment) {
            case LEFT:
                label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;
            case RIGHT:
                label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                break;
            default:
                label.setGravity(Gravity.CENTER);
                break;
        }
    }

    /** The colour last given to the background; 0 when the button has none of its own. */
    public int getBgColor() {
        return bgColor;
    }

    public void updateBackgroundColor(int color) {
        bgColor = color;
        setBackgroundColor(color);
    }

    /** A disabled button is drawn at half opacity and ignores taps. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Alpha 1 when enabled and 0.5 when disabled, in step with the enabled state.
        setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * The centre of the spinner in screen coordinates, {x, y}.
     */
    public float[] getSpinnerCenterLocation() {
        int[] location = new int[2];
        spinner.getLocationOnScreen(location);
        // Adds half the size to the top-left corner. A corner at (900, 400) with a 48 pixel
        // spinner gives (924, 424).
        return new float[]{location[0] + spinner.getWidth() / 2f, location[1] + spinner.getHeight() / 2f};
    }

    /** The button's request started: the spinner runs in place of the image. */
    @Override
    public void onStart() {
        // INVISIBLE rather than GONE keeps the image's room, so the label, which is tied to the
        // image, does not widen or shift while loading.
        icon.setVisibility(INVISIBLE);
        spinner.setVisibility(VISIBLE);
        spinner.setAnimating(true);
    }

    /** The request ended: the image comes back, if the field has one. */
    @Override
    public void onStop() {
        spinner.setAnimating(false);
        spinner.setVisibility(GONE);
        // An image that has no drawable stays GONE, as setIconImage left it.
        icon.setVisibility(icon.getDrawable() != null ? VISIBLE : GONE);
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {
    }

    @Override
    public void reset() {
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void validate() {
    }
}
