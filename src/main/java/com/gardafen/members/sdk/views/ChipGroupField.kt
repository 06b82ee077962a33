package com.gardafen.members.sdk.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.ChipData
import com.gardafen.members.sdk.data.FormField
import app.display.dpToPx
import app.display.dpToPxRounded
import app.display.intDpToPx
import fieldaction.FieldProperty
import app.ui.form.FormScreenBuilder
import app.ui.form.TextStyles
import app.ui.form.Typography
import form.state.PropertyAware
import palette.ColorRole
import app.res.DimenIds
import app.res.DrawableIds
import app.screens2.ChatScreen
import app.screens2.ScreenHost
import app.ui.DimenUtils
import app.ui.FormElement
import app.ui.ViewStyleHelper
import app.ui.util.applyPadding
import app.ui.util.applyTypography

/**
 * View builder for a "chip group" field.
 *
 * A chip group is a set of selectable content chips laid out with a wrapping Flow.
 * The horizontal and vertical gaps between chips are the same.
 */
@SuppressLint("ViewConstructor")
class ChipGroupField(context: Context, private val field: FormField, private val controller: ScreenHost) : ConstraintLayout(context), FormElement, PropertyAware {

    companion object ChipFactory {

        private val FLOW_GAP = 10.intDpToPx() // chip horizontal and vertical gap
        private val CORNER_RADIUS = 4f.dpToPx // chip corner radius in px
        private val BORDER_WIDTH = 1.intDpToPx() // chip border width in px
        private val CHIP_MIN_HEIGHT = 44.intDpToPx() // minimum height of a single chip
        private val CHIP_PADDING = 16.intDpToPx() // padding around dismiss icon

        fun create(context: Context, root: ViewGroup, field: FormField, index: Int, controllerActions: ScreenHost): Boolean {
            val view = ChipGroupField(context, field, controllerActions)
            FormScreenBuilder.helper.addViewToGroup(view, root, index)
            if (root is ConstraintLayout) {
                FormScreenBuilder.helper.applyFieldMargins(context, field)
            }
            return true
        }
    }

    override fun getBottomMargin(): Int = DimenUtils.getDimenPixelOffset(context, DimenIds.fieldBottomMargin)


    override fun getField(): FormField = field
    private val layout = field.layout
    private val palette = ViewStyleHelper.createColorResolver(context, field)
    private val flow = createFlow() // wraps chips to the parent width
    private val chipData = ViewStyleHelper.getFieldOptions(field)
    /**
     * Set by activate() when the chip action lists the activate step. While
     * it is true, chip taps are ignored. Only CLEAR_INPUT resets it to false.
     */
    private var actionInProgress = false

    init {
        applyMargins()
        addView(flow)
        addChips()
        startFadeIn()

        field.view = this
    }

    /**
     * Apply the field padding as margins, with extra horizontal spacing unless the field is edge to edge.
     */
    private fun applyMargins() {
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val padding = field.padding
        // Edge-to-edge fields get no extra horizontal margin. The dp padding is converted to px
        // and added to any margin.
        val edgeToEdge = (field.params?.contains("JalriRaOptionEdgeToEdge")) == true
        val spacing = when (edgeToEdge) {
            true  -> 0
            false -> resources.getDimensionPixelSize(DimenIds.horizontalMargin)
        }
        lp.setMargins(
             padding.left.dpToPxRounded + spacing, padding.top.dpToPxRounded,
             padding.right.dpToPxRounded + spacing, padding.bottom.dpToPxRounded
        )
        layoutParams = lp
    }

    /**
     * Create a new flow that wraps the chips horizontally to the width of the parent.
     */
    private fun createFlow(): Flow {
        val flowLayout = Flow(context)
        flowLayout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        flowLayout.setOrientation(Flow.HORIZONTAL)
        flowLayout.setWrapMode(Flow.WRAP_CHAIN)
        flowLayout.setHorizontalStyle(Flow.CHAIN_PACKED)
        flowLayout.setHorizontalAlign(Flow.HORIZONTAL_ALIGN_START)
        // The packed chain, start alignment and zero bias keep each row against the start edge
        // instead of centring it.
        flowLayout.setHorizontalBias(0.0F)
        setFlowGaps(flowLayout)
        return flowLayout
    }

    /**
     * Create a clickable chip for each option. Add the chip to the parent view for later
     * measuring with the flow layout, then add the chip to the flow.
     */
    private fun addChips() {
        chipData.forEach { chip ->
            addChip(chip)
        }
    }

    private fun addChip(chipData: ChipData) {
        val chip = Chip(chipData)
        // The chip must be a child of this ConstraintLayout before the Flow can position it. The
        // Flow refers to chips by the id that is generated while the chip is built.
        addView(chip)
        flow.addView(chip)
    }

    private fun startFadeIn() {
        val animator = ValueAnimator.ofInt(0, 255).apply {
            duration = 750
            startDelay = 60
        }
        // The chip list is captured once, so chips added after this point are not faded in.
        val chips = getChips()

        with(animator) {
            addUpdateListener { valueAnimator ->
                chips.forEach { chip ->
                    chip.background.alpha = valueAnimator.animatedValue as Int
                    chip.alpha = valueAnimator.animatedFraction
                }
            }
            start()
        }
    }

    private fun getChips() = children
        .filterIsInstance<Chip>()

    private fun getSelectedChip() = getChips()
        .firstOrNull { chip -> chip.isSelected }

    // set the spacing
    private fun setFlowGaps(flow: Flow) {
        flow.setHorizontalGap(FLOW_GAP)
        flow.setVerticalGap(FLOW_GAP)
    }

    // Content chip represents a selectable chunk of content as a horizontal layout view group
    // with a label and an optional dismiss icon.
    inner class Chip(private val chipData: ChipData) : LinearLayout(context) {

        private var dismissIcon: ImageView? = null
        private lateinit var label: TextView // the chip title

        init {
            buildViews()
            // Set after the views exist so the background and the label's duplicated state both
            // show the initial selection.
            isSelected = chipData.isSelected // pre select this chip on initialization
        }

        private fun buildViews() {
            id = generateViewId()
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            minimumHeight = CHIP_MIN_HEIGHT
            background = ViewStyleHelper.createStateDrawable(
                cornerRadius = layout?.cornerRadius?.dpToPx ?: CORNER_RADIUS,
                borderThickness = layout?.borderThickness?.dpToPxRounded ?: BORDER_WIDTH,
                borderActive = palette.getColorInt(ColorRole.SELECTED_BORDER),
                backgroundActive = palette.getColorInt(ColorRole.SELECTED_BACKGROUND),
                border = palette.getColorInt(ColorRole.BORDER),
                background = palette.getColorInt(ColorRole.BACKGROUND)
            )
            // Chips stay invisible until the fade-in starts.
            alpha = 0f // use fade in for background and text
            setOnClickListener { view -> onChipClick(view) }

            // Create color state list for text
            val activeColor = palette.getColorInt(ColorRole.ACTIVE)  // selected state
            val defaultColor = palette.getColorInt(ColorRole.DEFAULT)  // default state
            val colorStateList = ViewStyleHelper.createColorStateList(activeColor, defaultColor)

            // build the text label
            TextView(context).apply {
                setLabelTypography(this)
                setLabelLayoutParams(this)
                setTextColor(colorStateList)
                isDuplicateParentStateEnabled = true // use state list of parent, not this class
                chipData.title?.let { text = it }
                label = this
                addView(this)
            }

            // build the dismiss icon
            chipData.dismissAction?.let { action ->
                ImageView(context).apply {
                    // This is a 44dp square with 16dp padding on every side, which leaves 12dp for
                    // the icon image.
                    layoutParams = LayoutParams(CHIP_MIN_HEIGHT, CHIP_MIN_HEIGHT)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    imageTintList = colorStateList
                    setImageResource(DrawableIds.dismissIcon)
                    setPadding (CHIP_PADDING, CHIP_PADDING, CHIP_PADDING, CHIP_PADDING)
                    setOnClickListener { view -> onDismissClick(action, view) }
                    dismissIcon = this
                    addView(this)
                }
            }
            updateLabelPadding()
        }

        private fun onChipClick(view: View) {
            // Taps are dropped while an activate action is still pending, so the same action is
            // not sent twice.
            if (actionInProgress) return else activate()
        }

        private fun onDismissClick(dismissAction: Action, view: View) {
            controller.performAction(dismissAction, null)
        }

        // update the label padding
        private fun updateLabelPadding() {
            // With a dismiss icon, the icon's own padding gives the right-hand spacing. These
            // values apply only when the layout has no inner padding.
            val right: Float = if (dismissIcon != null) 0F else 16F
            val padding = layout?.innerPadding ?: Padding(16F, 8F, right, 8F)
            label.applyPadding(padding)
        }

        private fun setLabelTypography(view: TextView) {
            val style = layout?.let { Typography.fromLayout(it) } ?: TextStyles.mediumStyle
            view.applyTypography(style);
        }

        fun activate() {
            // A chip without an action does nothing on tap, including no change to selection.
            val action = chipData.action ?: return
            val actionPreNavigation: ArrayList<String> = action.preNavigation
            // Manage overall action state
            actionInProgress = hasActivateAction(actionPreNavigation)

            // on a chat screen, selecting this chip can show a placeholder bubble
            if (controller is ChatScreen && "TDActionNavShowPlaceholderBubble" in actionPreNavigation) {
                // The pending field is added as a placeholder bubble.
                controller.createPendingField()
            }
            // Execute the action
            controller.performAction(action, null)

            // Handle UI state for highlighted chips
            if (hasHighlightAction(actionPreNavigation)) {
                if (field.params?.contains("JalriRaOptionToggleSuggestionChip") == true) {
                    toggleSelected() // toggle the selected state
                } else selectChip() // select this chip (no toggle)
            }
            // deselect any other chip
            updateSingleSelection()

            // Event states come from the first selected chip in child order. That may not be this
            // chip if toggling just deselected it or if several chips are selected.
            val eventStates = getSelectedChip()?.chipData?.actionEventStates
            eventStates?.forEach { state ->
                controller.handleStates(state.states)
            }
        }

        /**
         * Re-apply the padding, layout params and typography of the label.
         */
        fun refresh() {
            updateLabelPadding()
            setLabelLayoutParams(label)
            setLabelTypography(label)
        }

        // With single selection, unselect every other chip
        private fun updateSingleSelection() {
            // A missing params list counts as multi-select. This chip keeps whatever state it just
            // got, even unselected after a toggle.
            when (field.params?.contains("JalriRaOptionSelectSingleSuggestionChip")) {
                true -> getChips().forEach { chip ->
                    if (chip != this) chip.isSelected = false // force unselect non-clicked chip
                }
                else -> Unit // leave the other chips as they are
            }
        }

        private fun hasActivateAction(states: ArrayList<String>)
            = "TDActionNavActivateSuggestionChip" in states

        private fun hasHighlightAction(states: ArrayList<String>)
            = "TDActionNavHighlightSuggestionChip" in states

        // force select the chip
        private fun selectChip() { isSelected = true }

        // Toggle selected state
        private fun toggleSelected() { isSelected = !isSelected }

        // set the text label layout params
        private fun setLabelLayoutParams(view: TextView) {
            with(view) {
                // Zero width with weight 1 lets the label fill whatever width the dismiss icon
                // leaves.
                layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            }
        }

        fun getOptionValue(): String? {
            return chipData.optionValue
        }

        fun getText(): String {
            return label.text.toString()
        }
    }

    /**
     * Select the chip in the group with a matching label text.
     */
    fun selectByText(text: String): Boolean {
        // Returns false while an action is in progress. Otherwise activate() sets the flag from
        // the matched chip's action.
        if (actionInProgress) return false

        return getChips()
            .firstOrNull { chip -> chip.getText().equals(text, true) }
            ?.let { chip ->
                chip.activate()
                true
            } ?: false
    }

    override fun matchesProperty(property: FieldProperty): Boolean {
        when (property.type) {
            FieldProperty.FieldPropertyType.CLEAR_INPUT -> {
                // deselect all chips
                getChips().forEach { chip -> chip.isSelected = false }
                // Clearing also re-enables chip taps that were blocked after an activate action.
                actionInProgress = false
                return true
            }
            else -> return false
        }
    }

    override fun validate() {
        // Re-applies padding, typography and gaps so changes to the field layout take effect.
        getChips().forEach { chip ->
            chip.refresh() // update the padding, font size and layout
        }
        setFlowGaps(flow)
    }

    override fun getFieldValue(): String {
        // Empty when no chip is selected or the selected chip has no option value.
        return getSelectedChip()?.getOptionValue() ?: ""
    }

    override fun setFieldValue(value: Any?) {
    }

    override fun reset() {
    }

    fun setMargins2(left: Int, top: Int, right: Int, bottom: Int) {
        val layoutParams = layoutParams as MarginLayoutParams
        layoutParams.setMargins(left, top, right, bottom)
    }
}
