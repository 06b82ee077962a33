/*
 * Draws and measures text in a given Typeface, faking bold or italic when the text's current style
 * has them but the new typeface lacks them.
 */
package app.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class TypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public TypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    private void applyTypeface(Paint paint) {
        int existingStyle = 0;
        Typeface existing = paint.getTypeface();
        if (existing != null) {
            existingStyle = existing.getStyle();
        }
        // These are the style bits the current paint has but the new face lacks. For example, a
        // BOLD_ITALIC paint over a plain face gets both fake bold and a -0.25 skew.
        int fakeStyle = existingStyle & (~typeface.getStyle());
        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }

    /**
     * Applied both when drawing and when measuring, so widths measured during layout match what is
     * drawn.
     */
    @Override
    public void updateDrawState(TextPaint tp) {
        applyTypeface(tp);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        applyTypeface(textPaint);
    }
}
