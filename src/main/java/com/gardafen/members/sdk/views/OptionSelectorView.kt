/*
 * Renders a field's options as a horizontally scrolling row of tappable text segments, with one
 * picked at a time. Each segment's text colour and background follow its selected state through
 * state lists, and selection also switches its typography between medium and regular. A tap or
 * selectBySegmentValue goes through selectOption, which restyles all segments, records the option
 * and then calls the single registered listener. getFieldValue reports the picked option's value.
 * Each segment also gets an accessibility delegate that exposes tappable segments as buttons with
 * a hint.
 */
package com.gardafen.members.sdk.views

import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.Color
import android.content.res.Resources
import android.content.res.ColorStateList
import app.accessibility.AccessibilityAnnouncer
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.children
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import app.ui.form.FormScreenBuilder
import app.ui.form.TextStyles
import kotlin.math.roundToInt
import app.res.ViewIds
import app.ui.DimenUtils
import app.ui.FormElement
import app.ui.FormatterProvider
import app.ui.PulseColors
import app.ui.util.applyTypography

class OptionSelectorView(
    context: Context,
    private val field: FormField
) : HorizontalScrollView(context), FormElement {

    private val optionsLayout = LinearLayout(context)
    private val bottomMargin = DimenUtils.getDimenPixelOffset(context, ViewIds.fieldBottomMargin)

    private val options = field.options
    /**
     * Stays 0, and selectedOption stays null, until an option is flagged selected or picked; if
     * several options are flagged, the last one wins.
     */
    private var selectedIndex = 0
    private var selectedOption: FieldOption? = null

    private var selectionListener: OnSelectionChangeListener? = null

    init {
        val margin = DimenUtils.getDimenPixelOffset(context, ViewIds.spacingSmall)
        // spacingSmall serves both as this field's top margin, unless its params contain the skip
        // entry, and as each segment's side margin and padding.
        val hasSkip = field.params?.contains("JalriRaOptionSkipVerticalPadding") == true
        if (!hasSkip) field.topMargin = margin

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        val horizontalMargin =
            if (field.isFooter) 0 else DimenUtils.getDimenPixelOffset(context, ViewIds.fieldHorizontalMargin)

        params.setMargins(
            horizontalMargin,
            field.padding.top.toPx().roundToInt() + field.topMargin,
            horizontalMargin,
            field.padding.bottom.toPx().roundToInt()
        )

        layoutParams = params
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER

        val itemHeight = DimenUtils.getDimenPixelOffset(context, ViewIds.segmentHeight)

        // Segments are added in option order, so each child's position equals its option index,
        // which updateSelection relies on.
        options.forEachIndexed { index, option ->
            val isSelected = option.selected
            optionsLayout.addView(
                createOptionView(
                    itemHeight,
                    margin,
                    option.text,
                    isSelected,
                    index
                )
            )
            if (isSelected) {
                selectedIndex = index
                selectedOption = option
            }
        }

        addView(optionsLayout)
        field.view = this
    }

    private fun createOptionView(
        itemHeight: Int,
        horizontalMargin: Int,
        text: String,
        isSelected: Boolean,
        index: Int
    ): TextView = TextView(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            itemHeight
        ).apply {
            setMargins(horizontalMargin, 0, horizontalMargin, 0)
        }

        setPadding(horizontalMargin, 0, horizontalMargin, 0)
        gravity = Gravity.CENTER
        this.text = text

        setTextColor(ToggleDrawables.createTextColorList())
        background = ToggleDrawables.createToggleDrawable(
            PulseColors.resolveColor(context, field.color),
            0xFFE2F3FF.toInt()
        )

        // The initial selected state is set here so the colour lists show the flagged option from
        // the start.
        styleOption(this, isSelected, true)

        // The index is captured per segment, so a tap always selects the option this segment was
        // built for.
        setOnClickListener { selectOption(index) }

        attachAccessibilityDelegate(this)
    }

    private fun styleOption(
        view: TextView,
        selected: Boolean,
        updateSelectedState: Boolean
    ) {
        view.applyTypography(
            if (selected) TextStyles.mediumStyle else TextStyles.regularStyle
        )
        // When false, only the typography changes, and the selected state, which drives text
        // colour and background, is left as it was.
        if (updateSelectedState) {
            view.isSelected = selected
        }
    }

    private fun updateSelection(index: Int, animateColor: Boolean) {
        // Walks every segment, giving the one at index medium typography and all others regular,
        // and sets their selected states only when animateColor is true.
        optionsLayout.children
            .filterIsInstance<TextView>()
            .forEachIndexed { pos, v ->
                styleOption(v, pos == index, animateColor)
            }
    }

    private fun selectOption(index: Int) {
        // Views are restyled and the state recorded before the listener runs, so the listener
        // already sees the new value through getFieldValue.
        updateSelection(index, true)
        selectedOption = options[index]
        selectedIndex = index
        selectionListener?.onSelectionChanged()
    }

    fun selectBySegmentValue(segmentValue: String) {
        // Picks the first option with that value; an unknown value changes nothing and fires no
        // listener.
        val index = options.indexOfFirst { it.value == segmentValue }
        if (index != -1) selectOption(index)
    }

    override fun reset() = Unit

    override fun getBottomMargin(): Int = bottomMargin

    override fun getField() = field
    /**
     * Returns an empty string when nothing has been picked.
     */
    override fun getFieldValue(): String = selectedOption?.value ?: ""

    override fun setFieldValue(value: Any) = Unit

    override fun validate() {
        // Restores typography for the recorded index without touching selected states; with no
        // pick yet, this gives index 0 medium typography.
        updateSelection(selectedIndex, false)
    }

    fun setOnSelectionChangeListener(listener: OnSelectionChangeListener) {
        // Only one listener is kept; a later call replaces the earlier one.
        selectionListener = listener
    }

    fun interface OnSelectionChangeListener {
        fun onSelectionChanged()
    }

    private fun attachAccessibilityDelegate(view: TextView) = ViewCompat.setAccessibilityDelegate(view, OptionAccessibilityHelper(view))

    /**
     * The announcer receives a condition that holds only while SdkTracker reports the voice
     * assistant on and debug mode off.
     */
    private class OptionAccessibilityHelper(view: TextView): AccessibilityAnnouncer<TextView>(view, FormatterProvider.getFormatter(),
        { SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode }) {

        // Hint
        override fun getHint2(): String? =
            if (accessibleView.isClickable) formatString("Double tap to select.") else null

        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Tappable segments are reported with the Button class name so services announce them
            // as buttons; others are reported as plain text.
            info.className = if (accessibleView.isClickable) Button::class.java.name else TextView::class.java.name
        }

        // The segment's visible text is used as its title.
        override fun getTitleKey(): String? = accessibleView.text?.toString()
    }

    companion object OptionSelectorFactory {
        fun create(
            context: Context,
            root: ViewGroup,
            field: FormField,
            position: Int
        ): Boolean {
            val uiHelper = FormScreenBuilder.helper

            val view = OptionSelectorView(context, field)
            uiHelper.addViewToGroup(view, root, position)

            // Margins are applied only for ConstraintLayout parents; other parents keep only the
            // margins set in init.
            if (root is ConstraintLayout) {
                uiHelper.applyFieldMargins(context, field)
            }
            return true
        }
    }
}

/** Colours and backgrounds of the segments of a segmented control. */
private object ToggleDrawables {
    /** White text on the picked segment, dark grey text on the others. */
    fun createTextColorList(): ColorStateList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
        intArrayOf(Color.WHITE, -0xa9a8a9)
    )

    /** The picked segment is filled with the field colour; a pressed one with the pressed colour. */
    fun createToggleDrawable(selectedColor: Int, pressedColor: Int): StateListDrawable =
        StateListDrawable().apply {
            // StateListDrawable uses the first matching state, so a selected segment keeps the
            // field colour even while pressed, and the empty state set last covers every remaining
            // case.
            addState(intArrayOf(android.R.attr.state_selected), GradientDrawable().apply { setColor(selectedColor) })
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply { setColor(pressedColor) })
            addState(intArrayOf(), GradientDrawable().apply { setColor(Color.TRANSPARENT) })
        }
}

/** Field padding is in dp. */
private fun Float.toPx(): Float = this * Resources.getSystem().displayMetrics.density
