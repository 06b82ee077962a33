package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

/**
 * A title bar that shows, blurred, the strip of a screen's background that lies under it. The
 * background view draws that strip into this view's canvas ({@link #beginRender()},
 * {@link #endRender()}); the strip is then blurred by scaling it down and up again, more for a
 * higher blur level. A companion image view can show the same blurred strip.
 */
public class BlurredTitleBarView extends View {
    /**
     * Blur levels run from 0 to 5. At level 5 the strip is drawn from a copy 32 times smaller: a
     * 1080 by 160 strip becomes 33 by 5 pixels.
     */
    private static final int MAX_BLUR_LEVEL = 5;

    /**
     * Bitmap filtering smooths the blurred strip when it is stretched to this view's bounds in
     * onDraw.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect destination = new Rect();
    private Bitmap strip;
    private Bitmap blurred;
    private int blurLevel;
    private boolean renderFinished;
    private ScreenBackgroundImageView source;
    private ImageView companionImageView;

    public BlurredTitleBarView(Context context) {
        super(context);
    }

    /** The background to blur; it draws into this view from now on. */
    public void setSource(ScreenBackgroundImageView source) {
        // Detaches the old source, so it no longer draws into this view.
        if (this.source != null) {
            this.source.setTarget(null);
        }
        this.source = source;
        // The new source has not drawn yet, so the current strip does not belong to it.
        renderFinished = false;
        if (source != null) {
            source.setTarget(this);
            source.invalidate();
        }
    }

    /** An image view that shows the blurred strip too. */
    public void setCompanionImageView(ImageView companionImageView) {
        this.companionImageView = companionImageView;
        if (blurred != null && companionImageView != null) {
            companionImageView.setImageBitmap(blurred);
        }
    }

    public int getMaxBlurLevel() {
        return MAX_BLUR_LEVEL;
    }

    /** 0 shows the strip sharp; each level halves the resolution it is drawn from. */
    public void setBlurLevel(int blurLevel) {
        // Out-of-range levels are clamped: 7 becomes 5 and -1 becomes 0. Only a change of level
        // asks the source to draw again.
        int level = Math.max(0, Math.min(MAX_BLUR_LEVEL, blurLevel));
        if (level != this.blurLevel) {
            this.blurLevel = level;
            renderFinished = false;
            if (source != null) {
                source.invalidate();
            }
        }
    }

    /** Whether the strip is drawn and blurred for the current size and blur level. */
    public boolean isRenderFinished() {
        return renderFinished;
    }

    /** The canvas for the background to draw the strip into; null while this view has no size. */
    public Canvas beginRender() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        // The strip bitmap is reused while the size stays the same and is created again after a
        // resize.
        if (strip == null || strip.getWidth() != getWidth() || strip.getHeight() != getHeight()) {
            strip = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        // Clears the strip to transparent, so parts the background leaves undrawn show nothing
        // from the previous frame.
        strip.eraseColor(0);
        return new Canvas(strip);
    }

    /** Blurs the drawn strip and shows it. */
    public void endRender() {
        if (strip == null) {
            return;
        }
        // The factor is 2 to the power of the level. At level 3 a 1080 pixel wide strip is drawn
        // from 135 pixels. The floor of 1 keeps a tiny strip at a positive size, which
        // createScaledBitmap requires.
        int factor = 1 << blurLevel;
        int width = Math.max(1, strip.getWidth() / factor);
        int height = Math.max(1, strip.getHeight() / factor);
        Bitmap small = Bitmap.createScaledBitmap(strip, width, height, true);
        blurred = Bitmap.createScaledBitmap(small, strip.getWidth(), strip.getHeight(), true);
        renderFinished = true;
        if (companionImageView != null) {
            companionImageView.setImageBitmap(blurred);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The strip must be drawn again at the new size.
        renderFinished = false;
        if (source != null) {
            source.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurred != null) {
            // The blurred strip is stretched to the current bounds, even when it was rendered at
            // an older size.
            destination.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(blurred, null, destination, paint);
        }
    }
}
