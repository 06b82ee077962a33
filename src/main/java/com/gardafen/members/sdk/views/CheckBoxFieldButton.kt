/*
 * Shows one selectable option of a form field as a ConstraintLayout holding a tick box (square or
 * round by mode), a label and an optional description, with the box at the top start and the texts
 * beside it. The init block builds the children, turns linked substrings of the option text into
 * clickable spans, and wires taps so that touching the row or the box ends in a click. Each
 * checked change of the box goes through dispatchCheckedChange to a single callback and then to
 * the added listeners, unless the silent isChecked setter has suppressed it. Agreement options
 * that must be read first start non-interactive: a tick is reverted and the field's action runs
 * instead. The label color is recomputed from enabled, focus, checked and error state in the
 * focus, enabled, error and isChecked setters.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.ContextMenu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat

import accessibility.OptionAccessibility
import colors.ColorManager
import colors.ColorSet
import colors.DefaultColorManager
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FieldLink
import com.gardafen.members.sdk.data.FieldOption
import app.display.DensityUtils
import app.res.DimenRes as Dimens
import app.res.DrawableIds
import app.res.ViewIds
import app.screens2.ScreenHost
import palette.ColorRole
import app.ui.form.TextStyles
import app.ui.form.Typography
import app.ui.ClickableSpanMovementMethod
import app.ui.util.applyTypographyScaled
import app.ui.util.localize

/**
 * The index passed in is zero-based; the accessibility delegate receives index + 1, so the first
 * option is announced as position 1.
 */
class CheckBoxFieldButton(
    colorManager: ColorManager,
    private val formCheckboxContainer: CheckboxFieldGroupView,
    private val mainActivity: MainActivity,
    private val vc: ScreenHost,
    private val fieldOption: FieldOption,
    private val mode: CheckboxMode,
    index: Int
) : ConstraintLayout(mainActivity) {

    /**
     * Extra checked-change listeners, called in insertion order after checkedChangeListener;
     * addCheckedChangeListener keeps duplicates out.
     */
    private val listeners = arrayListOf<OnCheckedChangeListener>()

    private val checkBox: CheckMarkButton
    private val label: TextView
    /**
     * Set only through setErrorStatus; an error keeps the label off the focus color, because
     * computeLabelColor tests the error case before the focus case.
     */
    private var hasError = false
    private val description: TextView
    /**
     * False while the view is disabled or while a read-first agreement is pending; it stops root
     * and box clicks from going further and makes onAgreementCheckedChanged revert any tick.
     */
    private var interactive: Boolean = true
    /** When true, checked-state changes are not dispatched to listeners. */
    var disableCheckedChangeListener: Boolean = false
    /** Single callback, notified before the added listeners. */
    var checkedChangeListener: OnCheckedChangeListener? = null
    /**
     * Held as one instance, so adding it once per matching link still leaves a single entry in
     * listeners.
     */
    private val agreementCheckedChangeListener = OnCheckedChangeListener(this::onAgreementCheckedChanged)

    /**
     * In radio mode a tap never unchecks an option that is already checked; in checkbox mode each
     * tap is passed on.
     */
    enum class CheckboxMode {
        MODE_CHECKBOX,
        MODE_RADIOBUTTON
    }

    companion object {
        /**
         * Builds the view with a ThemedColorProvider made from the field's color configuration, so
         * colors come from that configuration before the fixed fallbacks.
         */
        fun create(
            formCheckboxContainer: CheckboxFieldGroupView,
            activity: MainActivity,
            controller: ScreenHost,
            fieldOption: FieldOption,
            checkboxMode: CheckboxMode,
            index: Int
        ): CheckBoxFieldButton = CheckBoxFieldButton(
            ThemedColorProvider(ColorSet.fromConfig(activity, fieldOption.field), activity),
            formCheckboxContainer,
            activity,
            controller,
            fieldOption,
            checkboxMode,
            index
        )
    }

    /**
     * Picks the label text color from this layout's enabled, focus, checked and error state; the
     * branches are tried in order and the first true one wins.
     */
    private fun computeLabelColor(): Int {
        val isNormal = isEnabled && !hasFocus() && !isChecked && !hasError
        val isAccent = isEnabled && hasFocus()
        val isActive = isEnabled && !hasFocus() && isChecked && !hasError
        val isDisabled = !isEnabled
        val isError = isEnabled && hasError
        // Example: enabled, focused and in error makes both isError and isAccent true, and isError
        // comes first, so the label gets 0xFF181919 rather than 0xFF0060FC; a disabled view
        // matches only isDisabled.
        return when {
            isNormal -> 0xFF181919.toInt()
            isActive -> 0xFF181919.toInt()
            isError -> 0xFF181919.toInt()
            isAccent -> 0xFF0060FC.toInt()
            isDisabled -> 0xFF696B6B.toInt()
            else -> 0xFF181919.toInt()
        }
    }

    /**
     * Builds the secondary text under the label with a 6 dp top gap; its constraints are attached
     * later in applyConstraints.
     */
    private fun createDescriptionView(): TextView {
        return TextView(context).apply {
            id = View.generateViewId()
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = DensityUtils.intDpToPx(6)
            }
            setTextColor(createTextColors())
            text = fieldOption.description
            // An empty or missing description is removed from layout, so it adds no gap under the
            // label.
            visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
        }
    }

    private fun createTextColors(): ColorStateList {
        // ColorStateList uses the first state set that matches, and the empty set matches every
        // state, so the disabled entry must come before it.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf()
        )
        val colors = intArrayOf(
            0xFF696B6B.toInt(),
            0xFF565757.toInt()
        )
        return ColorStateList(states, colors)
    }

    /**
     * Chooses the space below this option: the divider margin when the field's params ask for
     * dividers, the default margin when the option has visible text, and 0 otherwise.
     */
    private fun computeBottomMargin(fieldOption: FieldOption): Int {
        return when {
            fieldOption.field != null && fieldOption.field.params?.contains(
                "JalriRaOptionShowDividerBetweenItems"
            ) == true -> {
                resources.getDimensionPixelSize(ViewIds.dividerMargin)
            }
            !fieldOption.text.isNullOrBlank() -> {
                resources.getDimensionPixelSize(ViewIds.defaultMargin)
            }
            else -> 0
        }
    }

    /**
     * Handles a link picked from the links context menu: announces loading to accessibility and
     * passes the link url to the host's showError. Returning false leaves the item click
     * unconsumed, so the menu's normal handling still runs.
     */
    private fun onLinkMenuItemClick(fieldLink: FieldLink, menuItem: MenuItem): Boolean {
        announceForAccessibility(localize("Loading"))
        vc.showError(fieldLink.url)
        return false
    }

    init {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        val layoutParams = LayoutParams(-1, -2)
        layoutParams.bottomMargin = computeBottomMargin(fieldOption)
        this.layoutParams = layoutParams
        // An option with blank text can't take focus.
        this.isFocusable = !fieldOption.text.isNullOrBlank()

        // From API 26 the platform's default focus highlight is used; older versions get a focus
        // background drawable instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(true)
        } else {
            setBackgroundResource(DrawableIds.focusBackground)
        }

        checkBox = if (mode == CheckboxMode.MODE_CHECKBOX) {
            CheckMarkButton(mainActivity, colorManager, fieldOption.field.layout)
        } else {
            CircleCheckButton(mainActivity, colorManager, fieldOption.field.layout)
        }
        checkBox.id = View.generateViewId()
        // The initial state is set before dispatchCheckedChange is attached below, so it reaches
        // no listener.
        checkBox.isChecked = fieldOption.selected
        if (SdkTracker.debugMode) {
            checkBox.contentDescription = "_CheckBoxFieldButton_FieldOption|${fieldOption.text}"
        }
        setLabelFor(checkBox.id)
        addView(checkBox)

        label = TextView(mainActivity)
        label.id = View.generateViewId()
        val labelLayoutParams = LayoutParams(-2, -2)
        label.layoutParams = labelLayoutParams
        label.setTextColor(getLabelColor())
        addView(label)
        setLabelFor(label.id)

        description = createDescriptionView()
        addView(description)

        applyTextStyles()

        // With links, the option text becomes a spannable in which each link's text is a clickable
        // span, and box clicks go through onCheckBoxClick; no click listener is set on the row.
        if (fieldOption.links.size > 0) {
            val sb = SpannableStringBuilder(fieldOption.text)
            for (fieldLink in fieldOption.links) {
                // Links with empty text, or with text not found in the option text, get no span.
                if (fieldLink.string.isNotEmpty() && fieldOption.text.contains(fieldLink.string)) {
                    val spanStartIndex = fieldOption.text.indexOf(fieldLink.string)
                    val labelColor = getLabelColor()
                    val span = object : HighlightableSpan(labelColor) {
                        override fun onClick(textView: View) {
                            // While the voice-assistant links menu is open, span taps do nothing.
                            if (mainActivity.linksMenuOpen) return
                            // With a voice assistant on and more than one link, a span tap does
                            // nothing and the links are reached through the context menu.
                            // Otherwise a non-agreement option, or one without an action, sends
                            // the link url to showError, and an agreement option runs the field's
                            // action.
                            if (!SdkTracker.isVoiceAssistantEnabled() || fieldOption.links.size <= 1) {
                                if (fieldOption.field == null || fieldOption.field.action == null || !fieldOption.field.params.contains(
                                        "JalriRaOptionIsAgreement"
                                    )
                                ) {
                                    vc.showError(fieldLink.url)
                                    return
                                }
                                vc.performAction(fieldOption.field.action, fieldOption.field)
                            }
                        }
                    }
                    // A read-first agreement with an action starts non-interactive and gets the
                    // agreement listener. The check sits inside the loop, so it applies only when
                    // at least one link's text is found in the option text.
                    if (fieldOption.field != null && fieldOption.field.params.contains(
                            "JalriRaOptionIsAgreement"
                        ) && fieldOption.field.params.contains(
                            "JalriRaOptionReadRequired"
                        ) && fieldOption.field.action != null
                    ) {
                        interactive = false
                        addCheckedChangeListener(agreementCheckedChangeListener)
                    }
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the
                    // span.
                    sb.setSpan(
                        span,
                        spanStartIndex,
                        spanStartIndex + fieldLink.string.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            label.text = sb
            // The movement method makes the clickable spans respond to touches on the label.
            label.movementMethod = ClickableSpanMovementMethod()
            setLabelFor(label.id)
            setLabelFor(checkBox.id)
            checkBox.setOnClickListener(this::onCheckBoxClick)
        } else {
            label.text = fieldOption.text
            // Without links, a click anywhere on the row is passed on to the box.
            setOnClickListener(this::onRootClick)
        }

        // Only a label with visible text gets the 8 dp gap from the box; a blank label is removed
        // from layout.
        if (!label.text.isNullOrBlank()) {
            label.layoutParams = (label.layoutParams as MarginLayoutParams).apply {
                marginStart = DensityUtils.intDpToPx(8)
            }
        } else {
            label.visibility = GONE
        }

        // Every later checked change of the box, whether from a tap or a setter, goes through
        // dispatchCheckedChange.
        checkBox.setOnCheckedChangeListener(this::dispatchCheckedChange)

        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES

        ViewCompat.setAccessibilityDelegate(this, OptionAccessibility(this, mode, fieldOption, index + 1))

        applyConstraints()
    }

    /**
     * The box sits at the top start; the label is to its right, with constrainedWidth so long text
     * wraps in the space left and a bias of 0 holding it at the start; the description goes below
     * the label, starting where the label starts.
     */
    private fun applyConstraints() {
        checkBox.layoutParams = (checkBox.layoutParams as LayoutParams).apply {
            topToTop = LayoutParams.PARENT_ID
            startToStart = LayoutParams.PARENT_ID
        }

        label.layoutParams = (label.layoutParams as LayoutParams).apply {
            topToTop = LayoutParams.PARENT_ID
            startToEnd = checkBox.id
            endToEnd = LayoutParams.PARENT_ID
            constrainedWidth = true
            horizontalBias = 0f
        }

        description.layoutParams = (description.layoutParams as LayoutParams).apply {
            topToBottom = label.id
            startToStart = label.id
            endToEnd = LayoutParams.PARENT_ID
            constrainedWidth = true
            horizontalBias = 0f
        }
    }

    private fun applyTextStyles() {
        // Uses the typography of the field's layout when there is one, otherwise the regular
        // style; label and description always share it.
        val typography = fieldOption.field?.layout?.let { Typography.fromLayout(it) } ?: TextStyles.regularStyle
        label.applyTypographyScaled(typography)
        description.applyTypographyScaled(typography)
    }

    /**
     * For read-first agreements, a tick while non-interactive is reverted and, if the field's
     * action has a type, that action runs; an untick stays unchecked; while interactive, a tick
     * stays.
     */
    private fun onAgreementCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Reverting from true calls the box's listener again with false, so every listener sees
        // false before the action below runs; setting a value the box already holds fires nothing.
        if (!interactive || !isChecked) {
            buttonView.isChecked = false
            if (!interactive && isChecked && fieldOption.field != null && fieldOption.field.action != null && fieldOption.field.action.type != null) {
                vc.performAction(fieldOption.field.action, fieldOption.field)
            }
        } else {
            buttonView.isChecked = true
        }
    }

    /**
     * The box's click listener when the option has links; it passes the click to this layout's own
     * click listener through callOnClick, in radio mode only when isChecked reads false.
     */
    private fun onCheckBoxClick(view: View?) {
        if (!interactive) return
        if (mode == CheckboxMode.MODE_RADIOBUTTON) {
            if (!isChecked) {
                callOnClick()
            }
        } else {
            callOnClick()
        }
    }

    /**
     * The row's click listener when the option has no links: performs a click on the box, except
     * when a radio option is already checked.
     */
    private fun onRootClick(view: View?) {
        if (!interactive) return
        if (mode == CheckboxMode.MODE_RADIOBUTTON) {
            if (!isChecked) {
                checkBox.performClick()
            }
        } else {
            checkBox.performClick()
        }
    }

    /**
     * Does nothing while disableCheckedChangeListener is set; otherwise calls the single callback
     * first and then the added listeners.
     */
    private fun dispatchCheckedChange(buttonView: CompoundButton, isChecked: Boolean) {
        if (disableCheckedChangeListener) return

        checkedChangeListener?.onCheckedChanged(buttonView, isChecked)
        // The range is fixed before the loop, so a listener added during dispatch is not called
        // this time.
        for (position in 0 until listeners.size) {
            listeners[position].onCheckedChanged(buttonView, isChecked)
        }

        // Once the box reports invalid after a real change, its error marker is dropped and the
        // activity is told the field error cleared.
        if (!checkBox.isValid()) {
            checkBox.setErrorStatus(false)
            mainActivity.onErrorCleared()
        }
    }

    /**
     * Listeners equal to one already held are ignored.
     */
    fun addCheckedChangeListener(listener: OnCheckedChangeListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun updateAccessibilityText() {
        if (SdkTracker.debugMode) return
        // In debug mode the debug content description is kept. For agreement options, label and
        // box are exposed to accessibility separately, and the label gets a hint: a single link
        // matching the whole text, ignoring case, reads as a plain activation, and anything else
        // points to the long-press links menu.
        if (fieldOption.field.params.contains("JalriRaOptionIsAgreement")) {
            label.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            checkBox.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES

            var text = fieldOption.text
            if (text != null && fieldOption.links != null && fieldOption.links.size > 0) {
                text = if (fieldOption.links.size == 1 && fieldOption.links[0].string.equals(
                        fieldOption.text, ignoreCase = true
                    )
                ) {
                    text + ". " + localize("Double tap to activate.")
                } else {
                    text + ". " + localize("Double tap and hold for links menu.")
                }
            }
            label.contentDescription = text
            // The box is announced as the label's current text followed by the agreement and
            // activation phrases.
            checkBox.contentDescription = localize(
                "%s Agreement.",
                label.text
            ) + " " + localize("Double tap to activate.")
        }
    }

    /**
     * Re-applies text styles and accessibility text, then requests layout through post on a later
     * message-loop pass rather than inside this call.
     */
    fun refresh() {
        applyTextStyles()
        updateAccessibilityText()
        this.post { this.requestLayoutSafely() }
    }

    private fun requestLayoutSafely() {
        this.requestLayout()
    }

    fun isSelectedOption(): Boolean = isChecked

    override fun onCreateContextMenu(menu: ContextMenu) {
        // Only with a voice assistant on and links present is the menu replaced by a Links
        // submenu; setting linksMenuOpen makes span taps return early.
        if (SdkTracker.isVoiceAssistantEnabled() && fieldOption.links.size > 0) {
            mainActivity.linksMenuOpen = true
            mainActivity.onLinksMenuOpened()
            menu.clear()
            val linksMenu = menu.addSubMenu("Links")
            for (fieldLink in fieldOption.links) {
                // A link whose url equals the literal compared here gets no menu entry.
                if (fieldLink.url != "http://bold") {
                    linksMenu.add(fieldLink.string)
                        .setOnMenuItemClickListener { item -> onLinkMenuItemClick(fieldLink, item) }
                }
            }
        }
        super.onCreateContextMenu(menu)
        announceForAccessibility(localize("Menu Open"))
    }

    /**
     * The label color depends on focus, so it is recomputed after each focus change.
     */
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        label.setTextColor(getLabelColor())
    }

    /**
     * Each release calls callOnClick. When the row is non-interactive or has links, the event also
     * goes to the base handling, whose result is returned; otherwise the whole gesture is consumed
     * and the click comes only from this callOnClick.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!interactive || fieldOption.links.size > 0) {
            if (event.action == MotionEvent.ACTION_UP) {
                callOnClick()
            }
            return super.onTouchEvent(event)
        }
        if (event.action == MotionEvent.ACTION_UP) {
            callOnClick()
        }
        return true
    }

    /**
     * Reads the box's state; a write is silent, firing no checked-change listener, and recolors
     * the label.
     */
    var isChecked: Boolean
        get() = checkBox.isChecked
        set(checked) {
        // Silent set: updates the state without firing listeners.
        disableCheckedChangeListener = true
        checkBox.isChecked = checked
        // The flag always ends false after a write, whatever it held before.
        disableCheckedChangeListener = false
        label.setTextColor(getLabelColor())
    }

    /**
     * Enabling or disabling reaches the box, focusability and the interactive flag; the
     * description switches to its disabled color through its ColorStateList.
     */
    override fun setEnabled(enabled: Boolean) {
        checkBox.isEnabled = enabled
        isFocusable = enabled
        interactive = enabled
        label.setTextColor(getLabelColor())
        description.isEnabled = enabled
    }

    /**
     * Stores the error, forwards it to the box and recolors the label.
     */
    fun setErrorStatus(errorStatus: Boolean) {
        hasError = errorStatus
        checkBox.setErrorStatus(errorStatus)
        label.setTextColor(getLabelColor())
    }

    private fun getLabelColor(): Int = computeLabelColor()

    /**
     * Asks the group to clear option errors, passing this option.
     */
    fun register() {
        formCheckboxContainer.clearOptionErrors(this)
    }

    /** The space in px that the field below this option leaves above itself, as its group gives. */
    fun getBottomMargin(): Int = resources.getDimensionPixelSize(Dimens.fieldBottomMargin)

    /** An option is valid once it is checked; a required agreement needs all of its options valid. */
    fun isOptionValid(): Boolean = isChecked

    fun hasErrorStatus() = hasError

    // ---- ThemedColorProvider ----------------------------------------------

    /**
     * Per-view ColorManager: looks colors up in the color set first, then falls back to fixed defaults.
     */
    private class ThemedColorProvider(
        colorSet: ColorSet,
        context: Context
    ) : DefaultColorManager(colorSet, context) {

        /**
         * resolveColor is tried first; only when it yields null do ACTIVE, BORDER and BACKGROUND
         * get the fixed values here, and all other roles get the parent's color.
         */
        override fun getColorInt(colorName: ColorRole): Int = ColorManager.Defaults.resolveColor(
            context, colorName, palette
        ) ?: when (colorName) {
            ColorRole.ACTIVE -> 0xFF0060FC.toInt()
            ColorRole.BORDER -> 0xFFB1B3B3.toInt()
            ColorRole.BACKGROUND -> Color.WHITE
            else -> super.getColorInt(colorName)
        }
    }
}
