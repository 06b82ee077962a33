/*
 * Draws a small rounded label: a filled rounded rectangle with white text on top. The label height
 * and text baseline scale with both the system font scale and the display density. setText and
 * refresh resize the view's layout params to the measured text width plus padding before
 * redrawing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.gardafen.members.sdk.data.FontStyle;

import app.ui.FontFactory;

public final class TagLabel extends View {
    private float cornerRadius;
    private String text;
    private Paint backgroundPaint;
    private Paint textPaint;
    private float textSize;
    private float horizontalPadding;
    private float baselineY;
    private float density;
    private RectF backgroundBounds = new RectF();
    private Context context;

    public TagLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint = new Paint();
        textPaint = new Paint();
        
        init(context);
    }

    public void applyFont() {
        FontStyle.setFont(textPaint, FontFactory.tagLabelFont());
    }
    
    private void init(Context context) {
        // Assigned first because updateTextMetrics reads the font scale through this context.
        this.context = context;
        density = getResources().getDisplayMetrics().density;
        updateTextMetrics();
        horizontalPadding = 4 * density;
        cornerRadius = 4 * density;
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        applyFont();
        // Letter spacing is in ems, so density 2 gives 0.08 em.
        float letterSpacing = density / 25;
        textPaint.setLetterSpacing(letterSpacing);
        backgroundPaint.setAntiAlias(true);
        // The background starts transparent, so only the text shows until setColor is called.
        backgroundPaint.setColor(Color.TRANSPARENT);
    }

    /**
     * Requires layout params to be present already, since it writes width and height into them.
     */
    private void updateSize() {
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Example: density 2 and font scale 1 give 8 pixels of padding on each side, so text
        // measuring 50 pixels makes the label 66 wide and 30 high.
        layoutParams.width = Math.round(textPaint.measureText(text) + 2 * horizontalPadding);
        layoutParams.height = Math.round(textSize);
        
        backgroundBounds.set(0, 0, layoutParams.width, layoutParams.height);
        requestLayout();
    }

    private void updateTextMetrics() {
        float fontScale = android.provider.Settings.System.getFloat(context.getContentResolver(), android.provider.Settings.System.FONT_SCALE, 1f);
        float modifier = fontScale * getResources().getDisplayMetrics().density;
        // Example: font scale 1.3 at density 2 gives a modifier of 2.6, a textSize of 39 pixels
        // and a baseline 28.99 pixels down.
        textSize = 15 * modifier;
        baselineY = 11.15f * modifier;
    }

    public void refresh() {
        // Null text means setText was never given a value, so there is nothing to measure.
        if (text == null) {
            return;
        }

        updateTextMetrics();
        applyFont();
        updateSize();
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(backgroundBounds, cornerRadius, cornerRadius, backgroundPaint);

        if (text != null) {
            canvas.drawText(text, horizontalPadding, baselineY, textPaint);
        }
    }

    public void setColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    public void setText(String text) {
        if (text == null) {
            return;
        }
        this.text = text;
        updateSize();
        invalidate();
    }
}
