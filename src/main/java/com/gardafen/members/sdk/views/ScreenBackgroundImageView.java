package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.res.ViewIds;

/**
 * ScreenBackgroundImageView container view enclosing background image.
 * <p>
 * ScreenBackgroundImageView can also draw itself and its
 * children onto the canvas provided by a
 * {@link BlurredTitleBarView}.
 * </p>
 */
public final class ScreenBackgroundImageView extends FrameLayout {

    ////////////
    // REFERENCES
    ////////////

    /**
     * Set when a render onto the target's canvas is pending.
     */
    public boolean drawPending;

    public boolean initialized;

    ////////////
    // FIELDS
    ////////////

    /**
     * Internal container of background image.
     */
    private ImageView imageView;

    /**
     * {@link BlurredTitleBarView} responsible
     * for blurring.
     */
    private BlurredTitleBarView target;

    ////////////
    // CONSTRUCTOR
    ////////////

    /**
     * Constructor required by XML inflation.
     */
    public ScreenBackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; without this the render onto the target canvas
        // below would never run.
        setWillNotDraw(false);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        LayoutParams layoutParams = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(layoutParams);

        addView(imageView);
    }

    ////////////
    // SUPER
    ////////////

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Skip if nothing is queued for drawing.
        if (!drawPending) {
            return;
        }

        // Skip if no target or if target is finished rendering.
        if (target == null || target.isRenderFinished()) {
            return;
        }

        // Skip if captured canvas is null.
        Canvas targetCanvas = target.beginRender();
        if (targetCanvas == null) {
            return;
        }

        // Cleared only once a canvas is obtained, so a render that could not start stays queued
        // for a later draw.
        drawPending = false;

        int titleBarTop = getResources().getDimensionPixelSize(ViewIds.titleBarHeight);
        // Shifts the target canvas up so that only the bottom strip of this view, one title bar
        // height tall, lands on the target's canvas.
        targetCanvas.translate(0, -(getHeight() - titleBarTop));

        // Draw this view and its children onto the target canvas.
        super.draw(targetCanvas);

        // Every successful beginRender is paired with endRender; an early return between them
        // would leave the target mid-render.
        target.endRender();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent must already be measured and must be a View; the image fills the full parent
        // height whatever the spec allows.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Force parent height onto measured height.
        setMeasuredDimension(getMeasuredWidth(),
            ((View) getParent()).getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The single image child is stretched to this view's measured size, ignoring its
        // WRAP_CONTENT height.
        imageView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    ////////////
    // METHODS
    ////////////

    public void setColorFilter(int color) {
        imageView.setColorFilter(color);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

    /**
     * May be null, which turns off rendering onto the title bar.
     */
    public void setTarget(BlurredTitleBarView target) {
        this.target = target;
    }
}
