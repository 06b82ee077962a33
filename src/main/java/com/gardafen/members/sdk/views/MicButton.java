/*
 * A round microphone button that draws a filled circle, an optional radial glow and either a mic
 * or an idle icon through a shared matrix and paint. Touches drive a pressed look and, on release,
 * either a connectivity error via the listener or a click. From idle mode that click also first
 * slides the idle icon up and the mic icon back in. setMicMode fades the fill colour with its own
 * animator, and setMicScale and setShadeAlpha let callers pulse the icon size and glow. While any
 * of these animations runs, the animating flag makes the view ignore touches.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.core.view.ViewCompat;

import app.accessibility.AccessibilityAnnouncer;
import app.base.ChatPromptFragment;
import com.gardafen.members.sdk.SdkTracker;
import imaging.BitmapDecoder;
import app.res.DrawableIds;
import app.screens2.ChatScreen;
import app.ui.FormatterProvider;
import app.ui.PulseColors;
import app.ui.SdkUtils;
import app.ui.util.FormatterKt;

public class MicButton extends View {

    private final int idleColor = 0xFF969696;
    private int activeColor = 0xFF969696;

    private Paint fillPaint = new Paint();
    private ChatPromptFragment listener;
    private Matrix matrix = new Matrix();
    private Paint bitmapPaint = new Paint();
    private boolean micMode = true;
    private Bitmap micBitmap;
    private Bitmap idleBitmap;
    private ValueAnimator micAnimator;
    private boolean animating;
    private boolean micCapable = false;
    private RadialGradient glowGradient;

    public MicButton(Context context, ChatPromptFragment listener) {
        super(context);
        this.listener = listener;
        // Mic mode can only ever be on when the listener is a ChatScreen; setMicMode and
        // isMicActive both check this flag.
        micCapable = listener instanceof ChatScreen;
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(activeColor);

        shadePaint.setAntiAlias(true);
        shadePaint.setAlpha(0);

        idleBitmap = BitmapDecoder.decode(getResources(), DrawableIds.idleIcon);
        micBitmap = BitmapDecoder.decode(getResources(), DrawableIds.micIcon);

        ViewCompat.setAccessibilityDelegate(this, new MicAccessibilityHelper(this));
    }

    /**
     * Starts fully transparent, so drawShade draws nothing until setShadeAlpha raises the alpha.
     */
    private Paint shadePaint = new Paint();

    private void drawShade(Canvas dc) {
        if (shadePaint.getAlpha() == 0) {
            return;
        }
        float radius = getHeight() / 2.0f;

        // The gradient is built once and reused on later draws, so it keeps the centre and radius
        // from the first draw with a visible shade.
        if (glowGradient == null) {
            glowGradient = new RadialGradient(
                    getWidth() / 2f,
                    radius,
                    radius,
                    new int[]{0x00000000, 0x505B2F91, 0xFF5B2F91},
                    new float[]{0.55f, 0.75f, 1f},
                    Shader.TileMode.MIRROR
            );

            shadePaint.setShader(glowGradient);
        }
        dc.drawCircle(getWidth() / 2f, radius, radius, shadePaint);
    }

    /**
     * Moves the icon to the animated vertical offset and fades it out as the fraction runs from 0
     * to 1.
     */
    private void applySlideOut(ValueAnimator animator) {
        matrix.setTranslate(0, (Float) animator.getAnimatedValue());
        bitmapPaint.setAlpha(Math.round(255 * (1f - animator.getAnimatedFraction())));
        invalidate();
    }

    private void applySlideIn(ValueAnimator animator) {
        matrix.setTranslate(0, (Float) animator.getAnimatedValue());
        bitmapPaint.setAlpha(Math.round(255 * animator.getAnimatedFraction()));
        invalidate();
    }

    /**
     * Blends the two fill colours by the animated value, which setMicMode runs from 0 to 1 when
     * entering mic mode and from 1 to 0 when leaving it.
     */
    private void applyColorUpdate(ValueAnimator animator) {
        activeColor = PulseColors.blendColors(0xFF5B2F91, 0xFF969696, (float) animator.getAnimatedValue());
        fillPaint.setColor(activeColor);
        invalidate();
    }

    /**
     * Slides the icon upward by 65% of the height while fading it, e.g. from 0 to -65 px for a 100
     * px view. When done, it chains into animateIn and switches to mic mode, so the icon that
     * comes back is the mic one.
     */
    private void animateOut() {
        ValueAnimator animator = ValueAnimator.ofFloat(0, -getHeight() * .65f);
        animator.setDuration(300);
        animator.setInterpolator(new AccelerateInterpolator(1.1f));
        animator.start();
        animating = true;
        animator.addUpdateListener((a) -> applySlideOut(a));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animateIn();
                setMicMode(true);
            }
        });
    }

    private void animateIn() {
        // Starts the icon 65% of the height below its place and eases it up to 0 while alpha rises
        // from 0 to 255.
        ValueAnimator animator = ValueAnimator.ofFloat(getHeight() * .65f, 0);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator(1.1f));
        animator.start();
        animator.addUpdateListener((a) -> applySlideIn(a));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }
        });
    }

    public void resetMatrix() {
        matrix.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float mid = getWidth() / 2.0f;
        // The circle's centre and radius both come from the width, so the circle only fills the
        // view when it is square.
        canvas.drawCircle(mid, mid, mid, fillPaint);
        drawShade(canvas);
        if (micMode) {
            canvas.drawBitmap(micBitmap, matrix, bitmapPaint);
        } else {
            canvas.drawBitmap(idleBitmap, matrix, bitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while animating drops the whole gesture, so no pressed look or click can
        // interrupt an animation.
        if (animating) {
            return false;
        }
        // Pressed look while the finger is down
        if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_MOVE) {
            fillPaint.setColor(0xFF9168C4);
            bitmapPaint.setAlpha(175);
        } else {
            fillPaint.setColor(activeColor);
            bitmapPaint.setAlpha(255);
        }
        // On release the else branch above has already restored the normal fill and full icon
        // alpha, so an offline tap ends without a stuck pressed look.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!SdkUtils.isNetworkConnected(getContext())) {
                listener.showNoConnectionError();
                return true;
            }
            if (!micMode) {
                animateOut();
            }
            // The click fires right after the slide-out starts, without waiting for it to end.
            callOnClick();

            fillPaint.setColor(activeColor);
            bitmapPaint.setAlpha(255);
        }
        invalidate();
        return true;
    }

    public void setMicMode(boolean mode) {
        // Without mic capability any request becomes false, and an unchanged mode returns early so
        // no animation restarts.
        mode = mode && micCapable;
        if (micMode == mode) {
            return;
        }
        // Cancelling a running colour fade before starting a new one keeps two animators from
        // writing the fill colour at once.
        if (micAnimator != null && micAnimator.isRunning()) {
            micAnimator.cancel();
        }
        micMode = mode;
        if (micMode) {
            micAnimator = ValueAnimator.ofFloat(0, 1);
        } else {
            micAnimator = ValueAnimator.ofFloat(1, 0);
        }
        micAnimator.setDuration(300);
        micAnimator.start();
        animating = true;
        micAnimator.addUpdateListener((a) -> applyColorUpdate(a));
        micAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // Clearing the field lets the next mode change skip the cancel check.
                micAnimator = null;
            }
        });
    }

    public void setMicScale(float value) {
        // The value is clamped to [-10, 15], so the scale factor value/50 + 1 stays between 0.8
        // and 1.3; for example 15 gives 1.3 and -10 gives 0.8.
        if (value > 15) {
            value = 15;
        } else if (value < -10) {
            value = -10;
        }

        // Scale the icon around the view's center
        float sc = (value / 50.0f) + 1.0f;
        float mid = getWidth() / 2.0f;
        // Translating to the origin, scaling, then translating back makes the scale pivot on (mid,
        // mid) instead of the top-left corner.
        matrix.setTranslate(-mid, -mid);
        matrix.postScale(sc, sc);
        matrix.postTranslate(mid, mid);
        invalidate();
    }

    public void setShadeAlpha(int alpha) {
        shadePaint.setAlpha(alpha);
        invalidate();
    }

    public boolean isMicActive() {
        return micCapable && micMode;
    }

    private static class MicAccessibilityHelper extends AccessibilityAnnouncer<MicButton> {

        public MicAccessibilityHelper(MicButton micButton) {
            // Accessibility announcements for this button are gated by isAccessible on each check.
            super(micButton, FormatterProvider.getFormatter(), MicAccessibilityHelper::isAccessible);
        }

        private static Boolean isAccessible() {
            return SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode;
        }

        @Override
        protected String getTitleKey() {
            CharSequence contentDescription = getAccessibleView().getContentDescription();
            // An empty or missing content description yields an empty title key.
            return !TextUtils.isEmpty(contentDescription) ? contentDescription.toString() : "";
        }

        @Override
        protected String getHint2() {
            return FormatterKt.localize("Double tap to send");
        }

        @Override
        protected String getTitleQualifier() {
            if (!getAccessibleView().isEnabled()) {
                return FormatterKt.localize("Disabled. Type message to enable");
            }
            // A null qualifier means an enabled button gets no extra state in its announcement.
            return null;
        }

        @Override
        protected String getSecondaryTitle() {
            return FormatterKt.localize("button");
        }
    }
}
