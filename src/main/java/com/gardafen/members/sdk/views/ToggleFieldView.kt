package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.display.DensityUtils
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField

/**
 * A "toggle" field: its title with an on/off toggle beside it. Its value is the value of the
 * option named "Y" while it is on and of the option named "N" while it is off.
 */
@SuppressLint("ViewConstructor")
class ToggleFieldView(mainAct: MainActivity, field: FormField) : BaseFieldView(mainAct, field) {

    private val toggle: ToggleSwitch

    /**
     * Turns the toggle on when the value is the "Y" option's value and off when it is another
     * option's; a value of no option leaves it as it is.
     */
    override fun setFieldValue(value: Any?) {
        // Options are matched with == on the value itself, not its string form. An option named
        // anything other than "Y" turns the toggle off.
        field.options.firstOrNull { it.value == value }?.let { option ->
            toggle.isChecked = option.name == "Y"
        }
    }

    /** The value of the option named "Y" or "N" for the toggle's state; empty when it is missing. */
    override fun getFieldValue() =
        (field.options.firstOrNull { it.name == (if (toggle.isChecked) "Y" else "N") })?.value ?: ""

    /** A form reset leaves the toggle as it is. */
    override fun reset() {}

    companion object {
        const val type = "toggle"

        /** Adds the toggle to the root at the index; margins come from the field's padding. */
        fun addToRoot(context: MainActivity, root: ViewGroup, field: FormField, index: Int) =
            ToggleFieldView(context, field).run {
                // The margins were set in init by applyMargins. The field always counts as added.
                FormScreenBuilder.helper.addViewToGroup(this, root, index)
                true
            }
    }

    init {
        applyMargins()
        addDefaultTitle()
        titleView.text = field.title

        // Neither the toggle nor the title takes focus, so the row is the one focus target and its
        // click listener handles taps.
        toggle = ToggleSwitch(mainAct).apply { isFocusable = false }
        titleView.isFocusable = false
        // A tap anywhere on the row turns the toggle over.
        setOnClickListener { toggle.performClick() }
        // Starts on only when field.text is the value of the option named "Y".
        toggle.isChecked = field.options.firstOrNull { it.value == field.text && it.name == "Y" } != null

        toggle.layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // The toggle sits at the right end of the row, centred vertically and 8 dp from the
            // edge.
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            addRule(RelativeLayout.CENTER_VERTICAL)
            marginEnd = DensityUtils.intDpToPx(8)
        }
        addView(toggle)
        addTopDivider()
        addBottomDivider()
    }
}
