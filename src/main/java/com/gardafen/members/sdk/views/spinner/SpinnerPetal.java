/*
 * Draws the shared six-segment spinner with a 900 ms looping spin, a scale-and-fade entry and
 * exit, and a switchable background and active color. The constructor calls showBackground, which
 * resets colors, progress and rotation, then redraws. animateIn drops progress to 0 and starts the
 * spin. stopSpin cancels the spin, and the end callback restores the idle state 150 ms later.
 * While fadingOut is set, setScale cannot change the view's scale.
 */
package com.gardafen.members.sdk.views.spinner;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import app.res.DrawableIds;

import app.ui.PulseColors;

final class SpinnerPetal extends SpinnerView {
  private Animation.AnimationListener animationListener;

  /**
   * Field initializers run after the SpinnerView constructor has called init, so endColor and
   * startColor already hold their colors here.
   */
  private int activeColor = endColor;
  private int inactiveColor = startColor;

  private float startScale;

  private int size;

  private boolean fadingOut;
  private ValueAnimator spinAnimator;

  public SpinnerPetal(Context context, float size) {
    super(context);
    // Pixel size is twice the given size: size 20 at density 2 gives 80, which is used for
    // centering and path scale.
    this.size = Math.round(size * density * 2F);

    spinAnimator = ValueAnimator.ofFloat(0f, 360f);
    spinAnimator.setDuration(900);
    spinAnimator.setInterpolator(new LinearInterpolator());
    spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
    spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        // Both rotations become fraction times 360 minus 1 degrees, so fraction 0.5 gives 179;
        // refresh then repositions every segment.
        rotationA =  rotationB = -(1 - animation.getAnimatedFraction() * 360);
        refresh();
      }
    });

    spinAnimator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        // Cancelling the animator also ends it, so stopSpin restores the idle state this way,
        // after a 150 ms delay.
        postDelayed(new Runnable() {
          @Override
          public void run() {
            resetState();
          }
        }, 150);
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });

    showBackground();
  }

  /**
   * Gives five segments the active color and the fourth the inactive one, then sets progress to 1
   * so updateColor yields the active color, and redraws at zero rotation.
   */
  private void resetState() {
    firstSegment.paint.setColor(activeColor);
    secondSegment.paint.setColor(activeColor);
    thirdSegment.paint.setColor(activeColor);
    fourthSegment.paint.setColor(inactiveColor);
    fifthSegment.paint.setColor(activeColor);
    sixthSegment.paint.setColor(activeColor);

    fadingOut = false;
    progress = 1f;
    rotationA = 0F;
    rotationB = 0F;
    refresh();
    setLayerType(LAYER_TYPE_HARDWARE, null);
  }

  @Override
  public void updateColor() {
    // Below 0.38 the color moves linearly from inactive to active, so progress 0.19 gives the
    // halfway blend.
    if (progress < 0.38f) {
      currentColor = PulseColors.blendColors(inactiveColor, activeColor, 1f * (progress) / 0.38f);
    } else {
      currentColor = activeColor;
    }
  }

  public void animateOut() {
    fadingOut = true;
    setLayerType(LAYER_TYPE_HARDWARE, null);
    // Shrinks from the entry scale to 0 over 150 ms, with alpha held at startScale / 1.25 on each
    // frame.
    ValueAnimator animator = ValueAnimator.ofFloat(startScale, 0);
    animator.setDuration(150);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator a) {
        Object val = a.getAnimatedValue();
        if (val != null && val instanceof Float) {
          setScaleX((Float) val);
          setScaleY((Float) val);
          setAlpha(getTargetAlpha());
        }
      }
    });
    animator.start();
  }

  public void hideBackground() {
    activeColor = Color.WHITE;
    setBackgroundResource(0);
    resetState();
  }

  public void showBackground() {
    activeColor = endColor;
    int bgLayerIdentifier = DrawableIds.spinnerBackground;
    setBackgroundResource(bgLayerIdentifier);
    resetState();
  }

  @Override
  public void onAnimationEnd() {
    super.onAnimationEnd();
    if (animationListener != null) {
      animationListener.onAnimationEnd(getAnimation());
    }
  }

  @Override
  public void onAnimationStart() {
    super.onAnimationStart();
    if (animationListener != null) {
      animationListener.onAnimationStart(getAnimation());
    }
  }

  public void setEntryProgress(float progress) {
    // The parameter shadows the progress field, so only scale and alpha change. The raw value is
    // kept for getTargetAlpha and animateOut, the scale is capped at 1, and alpha is startScale /
    // 1.25 below 1.
    startScale = progress;
    setAlpha(progress < 1.0f ? getTargetAlpha() : 1.0f);
    progress = progress < 1.0f ? progress : 1.0f;
    setScaleX(progress);
    setScaleY(progress);
  }

  public void setScale(float progress) {
    if (!fadingOut) {
      setScaleX(progress);
      setScaleY(progress);
    }
  }

  public void animateIn() {
    fadingOut = false;
    setLayerType(LAYER_TYPE_NONE, null);
    ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
    animator.setDuration(250);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator a) {
        // Progress runs from 1 to 0 over 250 ms, and redraws come from the spin animator's refresh
        // calls.
        progress = 1.0f - a.getAnimatedFraction();
      }
    });

    animator.start();
    spinAnimator.start();
  }

  public void stopSpin() {
    if (spinAnimator.isRunning()) spinAnimator.cancel();
  }

  private float getTargetAlpha() {
    return startScale / 1.25f;
  }

  @Override
  public void translateToCenter(float x, float y) {
    // Centers on half the pixel size instead of the view's width and height; with size 80 the path
    // lands at x + 40, y + 40, and getLocalScale gives 0.56.
    matrix.postTranslate(x + size / 2f, y + size / 2f);
  }

  @Override
  public float getLocalScale() {
    return (size * 0.007f) * scale;
  }

  public void setAnimationListener(Animation.AnimationListener animationListener) {
    this.animationListener = animationListener;
  }
}
