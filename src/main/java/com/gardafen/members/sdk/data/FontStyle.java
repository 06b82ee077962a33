/*
 * Holds a typeface and a pixel text size that are applied to a Paint or TextView, with chainable
 * methods that change this instance and return it. Weight and italic changes pick among the shared
 * typefaces on SdkTracker, and the isItalic flag records which family is current, so inBold,
 * inLight, inMedium and inRegular keep italics. Sizes come from dimension resources in whole
 * pixels, and one setFont overload caps text growth from the user's font scale, with
 * limitFontScale deciding which fields get that cap.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import app.ui.form.FieldLayoutKt;
import app.res.ViewIds;
import com.gardafen.members.sdk.SdkTracker;

public final class FontStyle {
    public static final float MAX_FONT_SCALE_RATIO = 1.2f;
    private float size;
    private Typeface typeface;
    private boolean isItalic = false;

    public FontStyle(Typeface typeface, float size) {
        this.typeface = typeface;
        this.size = size;
    }

    public FontStyle(Typeface typeface) {
        this.typeface = typeface;
        // With no size given, the style starts at 10 pixels.
        this.size = 10f;
    }

    public static void setFont(Paint paint, FontStyle fontStyle) {
        paint.setTextSize(fontStyle.size);
        paint.setTypeface(fontStyle.typeface);
    }

    public static void setFont(TextView view, FontStyle fontStyle) {
        // Sizes are stored in pixels, so the unit is set explicitly rather than left to the
        // TextView's scaled-pixel default.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontStyle.size);
        view.setTypeface(fontStyle.typeface);
    }

    public static void setFont(TextView view, FontStyle fontStyle, float maxFontScale) {
         float scaledFontSize = fontStyle.size;

        // only limit the size if we're over the max scale ratio
        if (SdkTracker.currentFontSize / SdkTracker.baseFontSize > maxFontScale) {
            // Rescales so the effective ratio equals maxFontScale; for example size 30,
            // currentFontSize 1.5, baseFontSize 1.0 and maxFontScale 1.2 give a ratio of 1.5,
            // above 1.2, so 30 / 1.5 * 1.2 = 24.
            scaledFontSize = (scaledFontSize / SdkTracker.currentFontSize) * (SdkTracker.baseFontSize * maxFontScale);
        }

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledFontSize);
        view.setTypeface(fontStyle.typeface);
    }

    /**
     * Changes the passed style itself rather than a copy, keeping italics when its flag is set.
     */
    public static FontStyle inRegular(FontStyle style) {
        if (style.isItalic()) {
            return style.setTypeface(SdkTracker.fontItalic);
        }

        return style.setTypeface(SdkTracker.fontRegular);
    }

    /**
     * Returns true if the field's font scale should be limited: the field follows a field
     * that is not added to root, is single line, or has partial width.
     */
    public static boolean limitFontScale(FormField field) {
        if (field == null) {
            return false;
        }

        // Stays false when the field is first in its list or is not found there, since indexOf
        // then returns 0 or -1.
        boolean toBeAddedToRoot = false;
        if (field.isFooter() && field.screenFooter != null) {
            // Footer fields are checked against their footer list; other fields are checked
            // against the screen's main field list.
            int index = field.screenFooter.footerFields.indexOf(field);
            if (index > 0) {
                FormField previousField = field.screenFooter.footerFields.get(index - 1);
                toBeAddedToRoot = previousField != null && previousField.addedToRoot == false;
            }
        } else if (field.screen != null) {
            int index = field.screen.fields.indexOf(field);
            if (index > 0) {
                FormField previousField = field.screen.fields.get(index - 1);
                toBeAddedToRoot = previousField != null && previousField.addedToRoot == false;
            }
        }

        return toBeAddedToRoot
                || field.params.contains("JalriRaOptionSingleLine")
                || FieldLayoutKt.isPartialWidth(field);
    }

    public FontStyle fontWithSize(Context context, int resId) {
        // getDimensionPixelSize rounds the dimension to whole pixels, matching the pixel unit used
        // by setFont.
        return setSize(context.getResources().getDimensionPixelSize(resId));
    }

    public FontStyle inBold() {
        if (isItalic()) {
            return setTypeface(SdkTracker.fontBoldItalic);
        }

        return setTypeface(SdkTracker.fontBold);
    }

    public FontStyle inItalics() {
        // A typeface outside the known set falls back to regular italic.
        if (getTypeface().equals(SdkTracker.fontLight)) {
            setTypeface(SdkTracker.fontLightItalic);
        } else if (getTypeface().equals(SdkTracker.fontBold)) {
            setTypeface(SdkTracker.fontBoldItalic);
        } else if (getTypeface().equals(SdkTracker.fontRegular)) {
            setTypeface(SdkTracker.fontItalic);
        } else if (getTypeface().equals(SdkTracker.fontMedium)) {
            setTypeface(SdkTracker.fontMediumItalic);
        } else {
            setTypeface(SdkTracker.fontItalic);
        }

        // The flag is set after the swap because setTypeface alone never updates it, and the
        // weight methods read only this flag.
        setItalic(true);

        return this;
    }

    public FontStyle inLight() {
        if (isItalic()) {
            return setTypeface(SdkTracker.fontLightItalic);
        }

        return setTypeface(SdkTracker.fontLight);
    }

    public FontStyle inMedium() {
        if (isItalic()) {
            return setTypeface(SdkTracker.fontMediumItalic);
        }

        return setTypeface(SdkTracker.fontMedium);
    }

    public boolean isItalic() {
        return isItalic;
    }

    public FontStyle setItalic(boolean italic) {
        isItalic = italic;
        return this;
    }

    public FontStyle notItalics() {
        if (getTypeface().equals(SdkTracker.fontLightItalic)) {
            setTypeface(SdkTracker.fontLight);
        } else if (getTypeface().equals(SdkTracker.fontBoldItalic)) {
            setTypeface(SdkTracker.fontBold);
        } else if (getTypeface().equals(SdkTracker.fontItalic)) {
            setTypeface(SdkTracker.fontRegular);
        } else if (getTypeface().equals(SdkTracker.fontMediumItalic)) {
            setTypeface(SdkTracker.fontMedium);
        } else {
            // A typeface outside the known set falls back to regular.
            setTypeface(SdkTracker.fontRegular);
        }

        setItalic(false);

        return this;
    }

    public FontStyle withHeaderSize(Context context) {
        if (context.getResources().getDisplayMetrics().density > 100) {
            setSize(context.getResources().getDimensionPixelSize(ViewIds.dimenHeaderLarge));
        } else {
            setSize(context.getResources().getDimensionPixelSize(ViewIds.dimenHeaderSmall));
        }

        return this;
    }

    public FontStyle withLargeBodySize(Context context) {
        setSize(context.getResources().getDimensionPixelSize(ViewIds.dimenBodyLarge));
        return this;
    }

    public FontStyle withMediumBodySize(Context context) {
        setSize(context.getResources().getDimensionPixelSize(ViewIds.dimenBodyMedium));
        return this;
    }

    public FontStyle withRegularBodySize(Context context) {
        setSize(context.getResources().getDimensionPixelSize(ViewIds.dimenBodyRegular));
        return this;
    }

    public FontStyle withSmallBodySize(Context context) {
        setSize(context.getResources().getDimensionPixelSize(ViewIds.dimenBodySmall));
        return this;
    }

    public FontStyle setSize(float size) {
        this.size = size;
        return this;
    }

    public FontStyle setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public float getSize() {
        return size;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
