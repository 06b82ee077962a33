package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.display.DensityUtils
import app.res.DrawableIds
import app.res.ViewIds
import app.screens2.ScreenHost
import app.ui.FontFactory
import app.ui.FormElement
import app.ui.PulseColors
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField

/**
 * A list of the field's options ("formOptionList"), one row each with its text, its description
 * and a check mark on the picked ones. One option is picked at a time, or any number with
 * JalriRaOptionMultipleSelection. An option with an action runs it when picked. The value sent is
 * the picked option's value, or the list of picked values. In a chat, a typed answer that names an
 * option picks it.
 */
@SuppressLint("ViewConstructor")
class FormOptionListView(context: Context, private val field: FormField, private val host: ScreenHost?) :
    LinearLayout(context), FormElement, ChoiceListView {

    /**
     * Read once when the view is built, so a later change to the params does not switch between
     * single and multiple choice.
     */
    private val multiple = field.params.contains("JalriRaOptionMultipleSelection")
    /**
     * One check per row, in option order. Index i here matches field.options[i] only while the
     * options list is not changed after construction.
     */
    private val checks = ArrayList<ImageView>()

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        if (!field.title.isNullOrEmpty()) {
            addView(TextView(context).apply {
                text = field.title
                FontStyle.setFont(this, FontFactory.fieldHeaderFont())
            })
        }
        // Rows are built before updateChecks, so options already picked in the field data show
        // their check marks from the start.
        field.options.forEachIndexed { index, option -> addView(createRow(context, index, option)) }
        updateChecks()
        field.view = this
    }

    private fun createRow(context: Context, index: Int, option: FieldOption): LinearLayout {
        val padding = DensityUtils.intDpToPx(12)
        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(0, padding, 0, padding)
        row.isClickable = true
        row.isFocusable = true

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        texts.addView(TextView(context).apply {
            text = option.text
            FontStyle.setFont(this, FontFactory.fieldBodyFont())
            setTextColor(PulseColors.resolveColor(context, field.textColor))
        })
        if (!option.description.isNullOrEmpty()) {
            texts.addView(TextView(context).apply {
                text = option.description
                FontStyle.setFont(this, FontFactory.formCellSubtitleFont())
            })
        }
        // Zero width with weight 1 gives the texts the room left after the check icon, which keeps
        // its fixed size.
        row.addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        val size = resources.getDimensionPixelSize(ViewIds.checkIconSize)
        val check = ImageView(context)
        check.setImageResource(DrawableIds.checkmark)
        check.setColorFilter(PulseColors.getPrimaryColor(context))
        checks.add(check)
        row.addView(check, LayoutParams(size, size))

        row.contentDescription = option.accessibilityLabel ?: option.text
        row.setOnClickListener { select(index) }
        option.view = row
        return row
    }

    /**
     * Picks the option at that index: in a single choice list it becomes the only picked one, in a
     * multiple choice list it is toggled.
     */
    fun select(index: Int) {
        // An index outside the options is ignored.
        val option = field.options.getOrNull(index) ?: return
        if (multiple) {
            option.selected = !option.selected
        } else {
            // Options are compared by identity, so two options with equal contents are still told
            // apart.
            field.options.forEach { it.selected = it === option }
        }
        updateChecks()
        // The action runs only when the option ends up picked. Unchecking in a multiple choice
        // list runs nothing. Tapping the picked option again in a single choice list runs its
        // action again.
        if (option.selected && option.action != null) {
            host?.performAction(option.action, field)
        }
    }

    /** Sets the space around the rows. */
    override fun setContentPadding(left: Int, top: Int, right: Int, bottom: Int) {
        setPadding(left, top, right, bottom)
    }

    /** Picks the option whose text or value is the typed text; false when none is. */
    override fun selectOption(text: String): Boolean {
        val typed = text.trim()
        val index = field.options.indexOfFirst {
            // Both sides are trimmed and case is ignored, so " yes " picks an option whose text is
            // "Yes". The first match wins.
            it.text?.trim().equals(typed, ignoreCase = true) || it.value?.trim().equals(typed, ignoreCase = true)
        }
        if (index == -1) return false
        select(index)
        return true
    }

    private fun updateChecks() {
        field.options.forEachIndexed { index, option ->
            checks.getOrNull(index)?.visibility = if (option.selected) VISIBLE else INVISIBLE
            option.view?.isSelected = option.selected
        }
    }

    override fun getField(): FormField = field

    /** The picked value, the list of picked values for a multiple choice list; null when none. */
    override fun getFieldValue(): Any? {
        // An option without a value falls back to its text, the same rule setFieldValue matches
        // by.
        val picked = field.options.filter { it.selected }.map { it.value ?: it.text }
        // With nothing picked, a multiple choice list gives null rather than an empty list.
        return if (multiple) ArrayList(picked).takeIf { it.isNotEmpty() } else picked.firstOrNull()
    }

    /** Picks the options whose value (or text) is the given value, or is in the given list. */
    override fun setFieldValue(value: Any?) {
        // Items of a collection are matched by their strings, so 3 matches a value "3". A single
        // null picks nothing.
        val values = (value as? Collection<*>)?.map { it.toString() } ?: listOfNotNull(value?.toString())
        // Text is compared only for options with no value. Every unmatched option is unpicked, and
        // unlike select, no option action runs.
        field.options.forEach { it.selected = it.value in values || (it.value.isNullOrEmpty() && it.text in values) }
        updateChecks()
    }

    override fun reset() {
        // Unpicks all without running any option action.
        field.options.forEach { it.selected = false }
        updateChecks()
    }

    override fun getBottomMargin(): Int = resources.getDimensionPixelSize(ViewIds.form_label_spacing)

    override fun validate() {}

    companion object {
        const val type = "formOptionList"

        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int, host: ScreenHost?): Boolean {
            val view = FormOptionListView(context, field, host)
            val added = FormScreenBuilder.addFieldToGroup(context, root, index, view, field)
            FormScreenBuilder.applyFieldMargins(context, field)
            return added
        }
    }
}
