/*
 * Draws a rounded rectangle whose fill color, stroke color, stroke width and corner radius come
 * from a ViewState registered per ButtonState, and animates between them over 300 ms whenever the
 * drawable's state set resolves to a different ButtonState. onStateChange maps the platform state
 * array to a ButtonState, stores the target ViewState and restarts the ValueAnimator. Each
 * animation frame interpolates from a snapshot taken at animation start into currentViewState,
 * which draw paints. The first state that has a registered ViewState is applied without animation.
 * A release that quickly follows a press is deferred until the press animation has run.
 */
package app.ui

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.StateListDrawable
import app.res.R.attr as AttrRes

class AnimatedStateDrawable() : StateListDrawable() {
    enum class ButtonState {
        DEFAULT,
        PRESSED,
        FOCUSED,
        ERROR,
        SELECTED,
        DISABLED
    }

    /**
     * The instance stored by setViewState serves only as an animation target; currentViewState is
     * always a copy that frames mutate in place, so registered values never change.
     */
    data class ViewState(
        var backgroundColor: Int = 0,
        var strokeColor: Int = 0,
        var strokeWidth: Float = 0f,
        var cornerRadius: Float = 0f
    )

    /**
     * Receives the current ButtonState and the animator's 0..1 value on each frame, and 1f once
     * when the first state is applied without animation.
     */
    interface OnAnimationUpdateListener {
        fun onAnimationUpdate(state: ButtonState, value: Float)
    }


    /**
     * Inset by half the stroke width on each side so the centered stroke stays inside the
     * drawable; e.g. bounds 0,0,100,40 with a 4f stroke give 2,2,98,38.
     */
    private val bounds: RectF = RectF()
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    private val viewStates = mutableMapOf<ButtonState, ViewState>()

    /**
     * Null until the first change, so the first resolved state always counts as new.
     */
    private var currentState: ButtonState? = null

    private val argbEvaluator = ArgbEvaluator()
    private val animator = ValueAnimator.ofFloat(0f, 1f)
    /**
     * Snapshot taken at each animation start, so a restarted animation continues from wherever the
     * previous one stopped instead of jumping.
     */
    private var fromViewState: ViewState? = null
    /**
     * Null until a state with a registered ViewState arrives; draw paints nothing while it is
     * null.
     */
    private var currentViewState: ViewState? = null
    private var toViewState: ViewState? = null

    /**
     * Wall-clock time of the latest change to PRESSED, compared with the 300 ms animation time to
     * detect a quick release.
     */
    private var pressTimestamp: Long = 0L

    // Set when DEFAULT follows PRESSED too quickly; the change to DEFAULT is then
    // played once the running animation has finished.
    private var suppressNextChange: Boolean = false

    private var animationUpdateListener: OnAnimationUpdateListener? = null

    private val animatorListener =
        object : Animator.AnimatorListener {
            override fun onAnimationStart(playingAnimator: Animator) {
                fromViewState = currentViewState?.copy()
            }

            // A deferred release is played now: the target becomes DEFAULT and the animator
            // restarts from the values the press animation reached.
            override fun onAnimationEnd(playingAnimator: Animator) {
                if (suppressNextChange) {
                    suppressNextChange = false
                    setTargetState(ButtonState.DEFAULT)
                    animator.start()
                }
            }

            // onStateChange recomputes the flag before restartAnimation cancels, so a cancel
            // caused by a new state change does not replay the deferred DEFAULT.
            override fun onAnimationCancel(playingAnimator: Animator) {
                if (suppressNextChange) {
                    suppressNextChange = false
                    setTargetState(ButtonState.DEFAULT)
                    animator.start()
                }
            }

            override fun onAnimationRepeat(playingAnimator: Animator) {}
        }

    private val updateListener =
        ValueAnimator.AnimatorUpdateListener { playingAnimator -> this.onAnimationFrame(playingAnimator) }

    init {
        // The same 300 ms appears as a literal in onStateChange as the quick-release threshold;
        // both values are kept separately.
        animator.setDuration(300)
        animator.addListener(animatorListener)
        animator.addUpdateListener(updateListener)
    }

    /**
     * Priority is pressed, focused, error, selected. An array without state_enabled counts as
     * enabled only when empty; e.g. [state_enabled, state_focused, state_pressed] gives PRESSED,
     * while [state_focused] gives DISABLED.
     */
    private fun resolveState(statesArray: IntArray): ButtonState {
        val enabled = statesArray.contains(android.R.attr.state_enabled)
        val considerEnabled = enabled || statesArray.isEmpty()
        return if (considerEnabled && statesArray.contains(android.R.attr.state_pressed)) {
            ButtonState.PRESSED
        } else if (considerEnabled && statesArray.contains(android.R.attr.state_focused)) {
            ButtonState.FOCUSED
        } else if (considerEnabled && statesArray.contains(AttrRes.stateError)) {
            ButtonState.ERROR
        } else if (considerEnabled && statesArray.contains(android.R.attr.state_selected)) {
            ButtonState.SELECTED
        } else if (!considerEnabled) {
            ButtonState.DISABLED
        } else {
            ButtonState.DEFAULT
        }
    }

    /**
     * ArgbEvaluator blends each channel separately; equal endpoints skip it.
     */
    private fun interpolateColor(t: Float, from: Int, to: Int): Int =
        if (from != to) {
            argbEvaluator.evaluate(t, from, to) as Int
        } else {
            from
        }

    /**
     * Linear blend; e.g. t = 0.25 from 2f to 6f gives 3f.
     */
    private fun interpolateFloat(t: Float, from: Float, to: Float): Float =
        if (from != to) {
            from + t * (to - from)
        } else {
            from
        }

    fun setViewState(key: ButtonState, value: ViewState) {
        viewStates[key] = value
    }

    fun setAnimationUpdateListener(listener: OnAnimationUpdateListener) {
        animationUpdateListener = listener
    }

    /**
     * The stroke is drawn over the fill, and only when it has both a width and a visible color.
     */
    override fun draw(canvas: Canvas) {
        currentViewState?.run {
            applyPaints(this)
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint)
            if (strokeWidth != 0f && strokeColor != Color.TRANSPARENT) {
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint)
            }
        }
    }

    private fun updateBounds(strokeWidth: Float) {
        val halfStrokeWidth = strokeWidth / 2f
        bounds.set(
            halfStrokeWidth,
            halfStrokeWidth,
            getBounds().right - halfStrokeWidth,
            getBounds().bottom - halfStrokeWidth
        )
    }

    private fun applyPaints(state: ViewState) {
        fillPaint.color = state.backgroundColor
        strokePaint.color = state.strokeColor
        strokePaint.strokeWidth = state.strokeWidth
    }

    /**
     * Cancelling first makes onAnimationStart take a fresh snapshot of the partly animated values.
     */
    private fun restartAnimation() {
        if (animator.isRunning) {
            animator.cancel()
        }
        animator.start()
    }

    /**
     * Returns unchanged until all three ViewStates exist, which also covers a target state with no
     * registered ViewState.
     */
    private fun interpolateViewState(t: Float) {
        val current = currentViewState ?: return
        val from = fromViewState ?: return
        val to = toViewState ?: return
        current.backgroundColor = interpolateColor(
            t,
            from.backgroundColor,
            to.backgroundColor
        )
        current.strokeColor =
            interpolateColor(t, from.strokeColor, to.strokeColor)
        current.strokeWidth =
            interpolateFloat(t, from.strokeWidth, to.strokeWidth)
        current.cornerRadius =
            interpolateFloat(t, from.cornerRadius, to.cornerRadius)
        updateBounds(current.strokeWidth)
    }

    /**
     * toViewState is null when DEFAULT has no registered ViewState, and frames then leave the
     * drawing as it is.
     */
    private fun setTargetState(state: ButtonState) {
        currentState = state
        toViewState = viewStates[state]
    }

    /**
     * Stroke width can animate, so bounds are recomputed on every frame inside
     * interpolateViewState.
     */
    private fun onAnimationFrame(animation: ValueAnimator) {
        val floatVal = animation.animatedValue as Float
        interpolateViewState(floatVal)
        invalidateSelf()
        currentState?.let { animationUpdateListener?.onAnimationUpdate(it, floatVal) }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        updateBounds(currentViewState?.strokeWidth ?: 0f)
    }

    /**
     * An empty array is ignored, as is a state equal to the current one.
     */
    override fun onStateChange(stateArray: IntArray): Boolean {
        if (stateArray.isEmpty()) {
            return false
        }
        val newState = resolveState(stateArray)
        if (currentState == newState) {
            return false
        }

        if (newState == ButtonState.PRESSED) {
            pressTimestamp = System.currentTimeMillis()
        }

        // If PRESSED state has been active no more that animation time, set flag to skip next DEFAULT state
        suppressNextChange = (newState == ButtonState.DEFAULT &&
                currentState == ButtonState.PRESSED &&
                (System.currentTimeMillis() - pressTimestamp < 300))

        // While deferred, currentState stays PRESSED; the animator listener switches to DEFAULT
        // when the running animation ends or is cancelled.
        if (suppressNextChange) {
            return false
        }

        // Set even when the new state has no ViewState, so repeating that state is ignored.
        currentState = newState
        newState.let {
            // If a state is already shown, animate towards the new one,
            // else apply the new state immediately.
            viewStates[it]?.run {
                if (currentViewState != null) {
                    toViewState = this
                    restartAnimation()
                } else {
                    // The listener is called before currentViewState is set; the copy is then
                    // drawn at once.
                    animationUpdateListener?.onAnimationUpdate(it, 1f)
                    currentViewState = this.copy()
                    invalidateSelf()
                }
            }
        }

        return false
    }
}
