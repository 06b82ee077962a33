package com.gardafen.members.sdk.views.spinner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.ui.PulseColors;

/**
 * Indeterminate progress indicator: a three-quarter arc that turns once a second while the view
 * is shown and animating. Colour and stroke thickness can be set; the size comes from the layout.
 */
public class ProgressSpinner extends View {
    /** Degrees turned per frame at 60 frames a second, one turn a second. */
    private static final float STEP_DEGREES = 6f;
    /**
     * The quarter left undrawn makes the turning visible.
     */
    private static final float SWEEP_DEGREES = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float angle;
    /**
     * Starts true, so frames begin as soon as the view is attached and visible.
     */
    private boolean animating = true;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // The modulo keeps the angle in 0 to 360, so the float never grows without bound.
            angle = (angle + STEP_DEGREES) % 360f;
            invalidate();
            scheduleFrame();
        }
    };

    public ProgressSpinner(Context context) {
        this(context, null);
    }

    public ProgressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A 2 dp stroke, for example 4 px at density 2.
        paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        paint.setColor(PulseColors.getPrimaryColor(context));
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** Sets the colour from a palette colour name, as fields name their colours. */
    public void setColorByFieldColor(String colorName) {
        setColor(PulseColors.resolveColor(getContext(), colorName));
    }

    public float getThickness() {
        return paint.getStrokeWidth();
    }

    public void setThickness(float thickness) {
        paint.setStrokeWidth(thickness);
        invalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    /** A spinner that does not animate stays drawn at its last angle. */
    public void setAnimating(boolean animating) {
        this.animating = animating;
        // Any posted frame is removed before scheduling, so repeated calls never leave two frame
        // chains that would double the speed.
        removeCallbacks(frame);
        scheduleFrame();
    }

    /** Frames are only posted while the spinner can be seen. */
    private void scheduleFrame() {
        if (animating && isAttachedToWindow() && getVisibility() == VISIBLE) {
            // 16 ms is about 60 frames a second, and 6 degrees times 60 frames is one turn a
            // second.
            postOnAnimationDelayed(frame, 16);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleFrame();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before detaching, so no frame runs on a view that is off the window.
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // A hidden spinner has its frame removed, and scheduleFrame does not post a new one until
        // it is visible again.
        removeCallbacks(frame);
        scheduleFrame();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rectangle is inset by half the stroke, so the stroke stays inside the square. A 48
        // px square with a 4 px stroke draws from 2 to 46.
        float inset = paint.getStrokeWidth() / 2f;
        // The largest centered square inside the padding. For example, a 100 by 60 view with no
        // padding gets a 60 px square starting at x 20.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawArc(bounds, angle, SWEEP_DEGREES, false, paint);
    }
}
