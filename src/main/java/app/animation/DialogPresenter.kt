/*
 * Shows a dialog overlay inside rootLayout on top of mainContentContainer, fills it with fields
 * from a DialogModel, and removes it again. show styles the panel and schedules an optional
 * auto-dismiss. It then either runs an enter animation (when hidden) or inflates a fresh content
 * layout and runs a replace transition (when already visible), and finally adds the fields through
 * the screen. hide plays the stored exit animation; when it ends, hide empties the inner
 * container, hides rootLayout and gives accessibility and focus back to the main content. The
 * state is read from activeAnimator and rootLayout's visibility, and both show and hide stop early
 * while an animation runs.
 */
package app.animation

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ScrollView
import androidx.core.view.ViewCompat
import app.base.BaseScreen
import app.display.DensityUtils
import app.res.ItemIds
import app.res.LayoutRes
import app.util.DebugLog
import app.ui.FormElement
import app.ui.ViewEventListener
import app.ui.form.ScreenEnterTransition
import app.ui.form.ScreenExitTransition
import app.ui.form.ShapeStyle
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.DialogModel
import com.gardafen.members.sdk.data.ScreenDialogs
import org.json.JSONObject
import app.activity.ActivityType

/**
 * Manages the dialog container overlay: shows the dialog with animations, auto-dismisses,
 * handles touch interception, and renders dialog fields into the instantiated layout.
 */
class DialogPresenter(
    private val rootLayout: ViewGroup,
    private val mainContentContainer: ViewGroup
) {
    companion object {
        /**
         * Used for every show and hide slide, and also passed to the host in onDismissView.
         */
        private const val TRANSITION_DURATION_MS = 300L
    }

    /**
     * The setter is private, so the host can only set this through setHostCallbackListener; it
     * receives onShowView when an enter animation starts and onDismissView when a hide begins.
     */
    var hostCallback: ViewEventListener? = null
        private set

    // Holders
    private val layoutHolder: DialogTransitions
    /**
     * Receives the whole DialogModel in renderFields; it was built in init from the shade, the
     * dialog view and the close button.
     */
    private val fieldRenderer: DialogStyle

    /**
     * Resolved from dialogView on every access instead of being cached.
     */
    private val scrollView: ScrollView
        get() = dialogView.findViewById<ScrollView>(ItemIds.dialog_scroll_view)
    /**
     * Reassigned in the VISIBLE branch of show to the inner container of a newly inflated layout,
     * so later field additions, focusing, validation and teardown all work on the latest content.
     */
    private var innerContainer: ViewGroup
    private val dialogShade: View
    private val closeButton: ImageButton
    private val dialogView: ViewGroup

    // Runnable references for cancellation
    private val hideRunnable = Runnable { autoDismiss() }

    /**
     * Holds the current enter, replace or hide animator; viewState reports ANIMATING only while
     * this animator is running, and null means no animation is tracked.
     */
    private var activeAnimator: PanelAnimator? = null
    /**
     * Taken from the last DialogModel shown by animateEnter and read by hide; while it is null,
     * hide falls back to SLIDE_TO_BOTTOM.
     */
    private var exitAnimation: ScreenExitTransition? = null

    /**
     * All views are looked up by id under rootLayout, so the layout must already contain these ids
     * when the presenter is constructed.
     */
    init {
        innerContainer = rootLayout.findViewById(ItemIds.dialog_view_inner_container)
        dialogShade = rootLayout.findViewById(ItemIds.dialog_view_shade)
        closeButton = rootLayout.findViewById(ItemIds.close_button)

        closeButton.setOnClickListener { onCloseClicked(it) }
        // Tint the close button icon grey
        closeButton.setImageTintList(ColorStateList.valueOf(0xFF696B6B.toInt()))

        dialogView = rootLayout.findViewById(ItemIds.dialog_view)

        // Because the dialog consumes every touch it receives, a tap inside the panel never
        // reaches rootLayout's outside-tap listener set in show, and so it never dismisses the
        // dialog.
        dialogView.setOnTouchListener { v, event -> consumeTouch(v, event) }

        fieldRenderer = DialogStyleController(dialogShade, dialogView, closeButton)
        // layoutHolder exposes the animated container and shade that all show and hide update
        // listeners change.
        layoutHolder = DialogTransitions(dialogView, dialogShade)
    }

    /**
     * Show the dialog with the given configuration.
     */
    fun show(vc: BaseScreen, dialogData: DialogModel) {
        // A dialog without fields is ignored completely: no touch listener, styling or
        // auto-dismiss is set up.
        if (dialogData.fields.isEmpty()) return

        // Set again on every show so the blocking rule matches the latest dialogData; it runs for
        // each motion event of a gesture, and hide ignores the calls that arrive while its
        // animation runs.
        rootLayout.setOnTouchListener { _, _ ->
            val blocking = !isNonBlockingOrStickerSheet(dialogData)
            if (blocking) {
                hide()
            }
            blocking // consume the touch only while the dialog blocks the content below
        }

        // These three steps run before the state check, so they still take effect when the
        // ANIMATING branch below returns early.
        renderFields(dialogData)
        scheduleAutoDismiss(dialogData)
        applyLayoutStyle(dialogData)

        // Localized content description for the close button
        closeButton.contentDescription = SdkTracker.appTheme.localize("dialog_close_button")

        val loadedView: View

        // HIDDEN plays the enter animation on the existing layout; VISIBLE replaces the content in
        // place; while ANIMATING the fields are not added at all.
        when (this.viewState) {
            ViewState.ANIMATING -> {
                return
            }
            ViewState.HIDDEN -> {
                animateEnter(dialogData)
            }
            ViewState.VISIBLE -> {
                val scroll = scrollView
                // Inflated with attachToRoot false so that it gets dialogView's layout params but
                // is added explicitly only after the transition has been created.
                val dialog = LayoutInflater.from(rootLayout.context).inflate(
                    LayoutRes.dialog_content, dialogView, false
                )
                applyLayoutStyle(dialogData)
                innerContainer = dialog.findViewById(ItemIds.dialog_view_inner_container)
                // createTransition receives the old scroll view and the new content, and the
                // animator it returns becomes the one tracked by viewState.
                activeAnimator = layoutHolder.createTransition(scroll, dialog, dialogData)
                loadedView = dialog
                dialogView.addView(loadedView)
            }
        }

        // Fields go into whichever innerContainer is current: the existing one after an enter, or
        // the newly inflated one after a replace.
        for ((index, field) in dialogData.fields.withIndex()) {
            vc.addField(innerContainer, index, field)
        }

        // With an animator, focus waits for the animation to end; when activeAnimator is null
        // (enter animation NONE), the elvis branch focuses the first field right away.
        activeAnimator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                onAnimationFinished()
            }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        }) ?: run {
            focusFirstChild()
        }
    }

    /**
     * Dismiss the dialog with animation.
     * @param onComplete Callback invoked after dismiss animation completes
     */
    fun hide(onComplete: () -> Unit = {}) {
        // Without a handler the view is not attached, so hide returns without calling onComplete.
        val handler = rootLayout.handler ?: return
        handler.removeCallbacks(hideRunnable)

        // Clear pending auto-dismiss callbacks
        rootLayout.handler.removeCallbacks(hideRunnable)


        // Hiding an already hidden dialog still runs onComplete, so callers can chain on it
        // safely.
        if (viewState == ViewState.HIDDEN) {
            onComplete()
            return
        }

        // While a show or hide animation is running, a further hide is ignored.
        if (viewState == ViewState.ANIMATING) return

        // The host is notified before the animation starts and is given the planned duration
        // rather than a measured one.
        hostCallback?.onDismissView(dialogView.id, TRANSITION_DURATION_MS)

        val transition = exitAnimation ?: ScreenExitTransition.SLIDE_TO_BOTTOM

        // NONE performs the same teardown that HideEndAnimatorListener runs at the end of an
        // animated hide, but synchronously.
        if (transition == ScreenExitTransition.NONE) {
            innerContainer.removeAllViews()
            rootLayout.visibility = View.GONE
            mainContentContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
            mainContentContainer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS)
            onComplete()
            activeAnimator = null
        } else {
            val targetView = layoutHolder.container
            val animation = PanelAnimator()

            // The slide distance needs a real height; if the container has not been laid out or
            // has a pending layout, the animation is built in HideLayoutListener after the next
            // layout instead.
            if (ViewCompat.isLaidOut(targetView) && !targetView.isLayoutRequested) {
                // Positive values move the panel down and negative values move it up; any other
                // exit type only fades. For example, SLIDE_TO_TOP on a 600 px container gives a
                // distance of -600.
                val distance = when (transition) {
                    ScreenExitTransition.SLIDE_TO_BOTTOM -> layoutHolder.container.height.toFloat()
                    ScreenExitTransition.SLIDE_TO_TOP -> -layoutHolder.container.height.toFloat()
                    else -> 0f
                }
                animation.setInterpolator(AccelerateInterpolator())
                animation.setDuration(TRANSITION_DURATION_MS)
                animation.setFloatValues(0f, 1f)
                animation.addListener(HideEmptyAnimatorListener())
                animation.addListener(HideEndAnimatorListener(this, onComplete))
                animation.addUpdateListener(HideAnimatorUpdateListener(layoutHolder, distance))
                animation.startAnimation()
            } else {
                targetView.addOnLayoutChangeListener(
                    HideLayoutListener(animation, transition, layoutHolder, TRANSITION_DURATION_MS, this, onComplete)
                )
            }
            // Stored in both branches; in the deferred case the animator is not running yet, so
            // viewState keeps reporting VISIBLE until the layout pass starts it.
            activeAnimator = animation
        }
    }

    /**
     * Get the current state of the view: VISIBLE, HIDDEN, or ANIMATING.
     */
    val viewState: ViewState
        get() {
            // A stale animator that has finished counts as not animating, so only rootLayout's
            // visibility decides between VISIBLE and HIDDEN.
            val animating = activeAnimator
            if (animating == null || !animating.isRunning()) {
                return if (rootLayout.getVisibility() == View.VISIBLE) {
                    ViewState.VISIBLE
                } else {
                    ViewState.HIDDEN
                }
            }
            return ViewState.ANIMATING
        }

    enum class ViewState {
        VISIBLE, HIDDEN, ANIMATING
    }

    /**
     * Runs validate on each FormElement child of the current inner container; other children are
     * skipped, and nothing happens unless the dialog is fully visible.
     */
    fun refreshChildren() {
        if (viewState != ViewState.VISIBLE) return
        val childCount = innerContainer.childCount
        for (i in 0 until childCount) {
            val childAt = innerContainer.getChildAt(i)
            if (childAt is FormElement) {
                (childAt as FormElement).validate()
            }
        }
    }

    /**
     * The margin is set on the existing params object; non-margin layout params are left
     * unchanged.
     */
    private fun setTopMargin(marginPx: Int) {
        val layoutParams = scrollView.layoutParams
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.topMargin = marginPx
        }
    }

    /**
     * Apply the layout style from the dialog layout configuration.
     * Uses the backgroundStyle from the layout object to determine panel positioning.
     */
    private fun applyLayoutStyle(dialogData: DialogModel) {
        // The 30 dp default is applied first on every call, so a zero margin from an earlier
        // sticker sheet or base v1 dialog does not carry over to other styles or to dialogs
        // without a layout.
        setTopMargin(DensityUtils.intDpToPx(30))
        val layout = dialogData.layout
        if (layout != null) {
            when (layout.backgroundStyle) {
                ShapeStyle.DIALOG_STICKERSHEET -> setTopMargin(0)
                ShapeStyle.DIALOG_BASE_V1 -> setTopMargin(0)
                else -> { }
            }
        }
    }

    /**
     * Called after the show or replace animation completes.
     * Focus the first content child.
     */
    private fun onAnimationFinished() {
        focusFirstChild()
    }

    /**
     * Focus the first content child in the inner container and announce it
     * when the voice assistant is enabled.
     */
    private fun focusFirstChild() {
        // An empty container is skipped; otherwise the first child gets focus, and the focus is
        // announced only when the voice assistant is on.
        if (innerContainer.childCount > 0) {
            val firstChild = innerContainer.getChildAt(0)
            firstChild.requestFocus()
            if (SdkTracker.isVoiceAssistantEnabled()) {
                firstChild.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            }
        }
    }

    /**
     * Apply the dialog data to the dialog style controller.
     */
    private fun renderFields(dialogData: DialogModel) {
        fieldRenderer.apply(dialogData)
    }

    /**
     * Schedule auto-dismiss if configured.
     */
    private fun scheduleAutoDismiss(dialogData: DialogModel) {
        // Any earlier timer is cancelled first, so only the latest shown dialog can auto-dismiss.
        rootLayout.removeCallbacks(hideRunnable)
        // A null duration means no auto-dismiss; otherwise hide runs after that many milliseconds
        // through hideRunnable.
        getAutoDismissDuration(dialogData)?.let { duration ->
            rootLayout.postDelayed(hideRunnable, duration)
        }
    }

    /**
     * Maps each activity type to a switch that decides whether the default dialog appears for it;
     * only SHOW_ON_PUSH_TRANSITION is on by default.
     */
    enum class DialogTransition(type: ActivityType, defaultOption: Boolean) {
        SHOW_ON_SWIPE_REFRESH(ActivityType.USER_SWIPE_REFRESH, false),
        SHOW_ON_SCREEN_UPDATE(ActivityType.REFRESH_STACK, false),
        SHOW_ON_POP_TRANSITION(ActivityType.POP_SCREEN, false),
        SHOW_ON_BACKGROUND_REFRESH(ActivityType.BACKGROUND_DOWNLOAD, false),
        SHOW_ON_APP_INITIALIZATION(ActivityType.APP_INITIALIZATION, false),
        SHOW_ON_MODAL_DISMISSED(ActivityType.MODAL_DISMISSED, false),
        SHOW_ON_PUSH_TRANSITION(ActivityType.PUSH_SCREEN, true);

        val type: ActivityType
        val defaultOption: Boolean

        init {
            this.type = type
            this.defaultOption = defaultOption
        }

        companion object {
            /**
             * Show option lookup by activity type
             *
             * @param type Activity type
             * @return option lookup result
             */
            fun findByType(type: ActivityType): DialogTransition? {
                // Linear scan in declaration order using identity comparison; the first match
                // wins, and an unmapped type gives null.
                for (option in values()) {
                    if (option.type === type) return option
                }
                return null
            }

            /**
             * The key is the lowercased constant name. For example, data
             * {"default_dialog_options":{"show_on_swipe_refresh":true}} turns swipe refresh on,
             * while push transitions keep their default of true because their key is absent.
             */
            fun shouldShow(option: DialogTransition, defaultOpts: JSONObject?): Boolean {
                val optionsObj = readDefaultOptions(defaultOpts)
                // optBoolean also falls back to defaultOption when the key is present but cannot
                // be read as a boolean.
                if (optionsObj != null) return optionsObj.optBoolean(option.name.lowercase(), option.defaultOption)
                return option.defaultOption
            }

            private fun readDefaultOptions(defaultOpts: JSONObject?): JSONObject? {
                if (defaultOpts != null) {
                    // A missing key or a value that is not a JSON object both yield null, so every
                    // option keeps its default.
                    val optsObj = defaultOpts.opt("default_dialog_options")
                    if (optsObj is JSONObject) return optsObj
                }
                return null
            }
        }
    }

    /**
     * Show the default dialog (screenDefault) for activity events, gated by [DialogTransition] option
     */
    fun showDefaultDialog(vc: BaseScreen, activityType: ActivityType) {
        val screen = vc.screenData
        // Only the dialog named "screenDefault" on the current screen data is considered; without
        // it nothing is logged or shown.
        val dialog = ScreenDialogs.dialogByName(screen, "screenDefault") ?: return

        DebugLog.i(DialogPresenter::class, "default dialog, data: ${dialog.data}")

        val transition = DialogTransition.findByType(activityType)
        // An activity type that has no DialogTransition never shows the default dialog.
        val show = if (transition != null)
            DialogTransition.shouldShow(transition, dialog.data)
        else
            false

        DebugLog.i(DialogPresenter::class, "default dialog transition type: $activityType, show option: $show")

        // Goes through the normal show path, so the empty-fields and ANIMATING checks still apply.
        if (show) this.show(vc, dialog)
    }

    private fun onCloseClicked(v: View) {
        hide()
    }

    /**
     * Always returns true, so the dialog panel swallows its own touches.
     */
    private fun consumeTouch(v: View, event: MotionEvent): Boolean = true
    private fun autoDismiss() { hide() }
    /**
     * The only public way to set hostCallback, because its setter is private.
     */
    fun setHostCallbackListener(hostCallback: ViewEventListener?) { this.hostCallback = hostCallback }

    /**
     * Registered on every animated hide but reacts to no events.
     */
    private class HideEmptyAnimatorListener : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
    }

    private class HideAnimatorUpdateListener(
        private val layoutHolder: DialogTransitions,
        private val distance: Float
    ) : ValueAnimator.AnimatorUpdateListener {
        /**
         * Offset grows and opacity falls as the hide runs. For example, on a 600 px container
         * sliding down, an animated value of 0.25 gives translationY 150, and the shade fades
         * along with the panel.
         */
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val progress = animation.animatedValue as Float
            val fraction = animation.animatedFraction
            layoutHolder.container.translationY = progress * distance
            layoutHolder.container.alpha = 1f - fraction
            layoutHolder.shade.alpha = 1f - fraction
        }
    }

    private class HideLayoutListener(
        private val animation: PanelAnimator,
        private val transition: ScreenExitTransition,
        private val layoutHolder: DialogTransitions,
        private val duration: Long,
        private val dialogRenderer: DialogPresenter,
        private val onComplete: () -> Unit
    ) : View.OnLayoutChangeListener {
        /**
         * Builds the same hide animation as the immediate path in hide, but measures the height
         * only after layout.
         */
        override fun onLayoutChange(
            v: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            // Removed first, so one layout pass starts exactly one animation even if further
            // layouts follow.
            v.removeOnLayoutChangeListener(this)
            val dist = when (transition) {
                ScreenExitTransition.SLIDE_TO_BOTTOM -> layoutHolder.container.height.toFloat()
                ScreenExitTransition.SLIDE_TO_TOP -> -layoutHolder.container.height.toFloat()
                else -> 0f
            }
            animation.setInterpolator(AccelerateInterpolator())
            animation.setDuration(duration)
            animation.setFloatValues(0f, 1f)
            animation.addListener(HideEmptyAnimatorListener())
            animation.addListener(HideEndAnimatorListener(dialogRenderer, onComplete))
            animation.addUpdateListener(HideAnimatorUpdateListener(layoutHolder, dist))
            animation.startAnimation()
        }
    }

    private class HideEndAnimatorListener(
        private val dialogRenderer: DialogPresenter,
        private val onComplete: () -> Unit
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}
        /**
         * Teardown runs only in onAnimationEnd; it clears the fields, hides the overlay and
         * reverses the accessibility and focus changes made in animateEnter before calling
         * onComplete.
         */
        override fun onAnimationEnd(animation: Animator) {
            dialogRenderer.innerContainer.removeAllViews()
            dialogRenderer.rootLayout.visibility = View.GONE
            dialogRenderer.mainContentContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
            dialogRenderer.mainContentContainer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS)
            onComplete()
        }
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
    }

    /**
     * Registered on every animated enter but reacts to no events.
     */
    private class IdleAnimatorListener : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
    }

    private class ShowAnimatorUpdateListener(
        private val layoutHolder: DialogTransitions,
        private val distance: Float
    ) : ValueAnimator.AnimatorUpdateListener {
        /**
         * The mirror of the hide update: the panel starts a full distance away and settles at 0.
         * For example, with 600 px SLIDE_FROM_BOTTOM, value 0 gives 600 and value 1 gives 0, while
         * the panel and shade fade in.
         */
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val progress = animation.animatedValue as Float
            val fraction = animation.animatedFraction
            layoutHolder.container.translationY = (1f - progress) * distance
            layoutHolder.container.alpha = fraction
            layoutHolder.shade.alpha = fraction
        }
    }

    private class ShowEmptyAnimatorListener : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
    }

    private class ShowLayoutListener(
        private val animation: PanelAnimator,
        private val transition: ScreenEnterTransition,
        private val layoutHolder: DialogTransitions,
        private val duration: Long,
        private val dialogRenderer: DialogPresenter
    ) : View.OnLayoutChangeListener {
        /**
         * Deferred version of the laid-out path in animateEnter, measuring the height only once
         * the container has been laid out.
         */
        override fun onLayoutChange(
            v: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            // Detached before doing any work so that the enter animation starts only once.
            v.removeOnLayoutChangeListener(this)
            val dist = when (transition) {
                ScreenEnterTransition.SLIDE_FROM_BOTTOM -> layoutHolder.container.height.toFloat()
                ScreenEnterTransition.SLIDE_FROM_TOP -> -layoutHolder.container.height.toFloat()
                else -> 0f
            }
            animation.setInterpolator(DecelerateInterpolator())
            animation.setDuration(duration)
            animation.setFloatValues(0f, 1f)
            animation.addListener(ShowStartAnimatorListener(dialogRenderer))
            animation.addListener(ShowEmptyAnimatorListener())
            animation.addUpdateListener(ShowAnimatorUpdateListener(layoutHolder, dist))
            animation.startAnimation()
        }
    }

    private class ShowStartAnimatorListener(private val dialogRenderer: DialogPresenter) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            // Reports the dialog's height at the moment the animation starts, which is after
            // layout in this deferred path.
            dialogRenderer.hostCallback?.onShowView(dialogRenderer.dialogView.id, dialogRenderer.dialogView.height.toFloat())
        }
        override fun onAnimationEnd(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
    }

    private fun animateEnter(dialog: DialogModel) {
        val holder = layoutHolder
        val animationType = dialog.enterAnimation
        // NONE leaves activeAnimator null, which makes show focus the first field immediately and
        // viewState report purely by visibility.
        activeAnimator = if (animationType == ScreenEnterTransition.NONE) {
            null
        } else {
            val targetView = holder.container
            val animator = PanelAnimator()
            // When the panel is not measured yet, animation is left to ShowLayoutListener;
            // rootLayout is made VISIBLE below, which leads to the layout pass that fires that
            // listener.
            if (ViewCompat.isLaidOut(targetView) && !targetView.isLayoutRequested) {
                // Enter offsets use the same signs as hide: SLIDE_FROM_BOTTOM starts below by the
                // full height, SLIDE_FROM_TOP starts above it, and any other type only fades in.
                val distance = when (animationType) {
                    ScreenEnterTransition.SLIDE_FROM_BOTTOM -> holder.container.height.toFloat()
                    ScreenEnterTransition.SLIDE_FROM_TOP -> -holder.container.height.toFloat()
                    else -> 0f
                }
                animator.setInterpolator(DecelerateInterpolator())
                animator.setDuration(TRANSITION_DURATION_MS)
                animator.setFloatValues(0f, 1f)
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        hostCallback?.onShowView(dialogView.id, dialogView.height.toFloat())
                    }
                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                animator.addListener(IdleAnimatorListener())
                animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animation: ValueAnimator) {
                        val progress = animation.animatedValue as Float
                        val fraction = animation.animatedFraction
                        holder.container.translationY = (1f - progress) * distance
                        holder.container.alpha = fraction
                        holder.shade.alpha = fraction
                    }
                })
                animator.startAnimation()
                animator
            } else {
                targetView.addOnLayoutChangeListener(ShowLayoutListener(animator, animationType, holder, TRANSITION_DURATION_MS, this))
                animator
            }
        }
        // These three changes are undone by hide's teardown; while the dialog is up, the main
        // content is hidden from accessibility services and its descendants cannot take focus.
        rootLayout.visibility = View.VISIBLE
        mainContentContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
        mainContentContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS)
        // Saved here so a later hide uses the exit animation of the dialog that was entered; a
        // replace in the VISIBLE branch of show does not update it.
        exitAnimation = dialog.exitAnimation
    }
}
