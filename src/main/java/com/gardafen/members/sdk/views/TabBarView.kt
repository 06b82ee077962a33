package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.display.DensityUtils
import app.ui.FontFactory
import app.ui.FormElement
import app.ui.PulseColors
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField

/**
 * A row of tabs ("tabBar"), one per option of the field, filling the width equally. The picked
 * tab (the selected option, the first one without) is underlined in the field colour; picking a
 * tab runs the field's click listener. The value sent is the picked option's value.
 */
@SuppressLint("ViewConstructor")
class TabBarView(context: Context, private val field: FormField) : LinearLayout(context), FormElement {

    private val tabs = ArrayList<TextView>()
    private val accent = if (field.color.isNullOrEmpty()) PulseColors.getPrimaryColor(context)
    else PulseColors.resolveColor(context, field.color)

    /**
     * indexOfFirst gives -1 when no option is selected, which becomes 0 and picks the first tab.
     * With no options at all it stays 0, and getFieldValue gives null.
     */
    var selectedIndex: Int = field.options.indexOfFirst { it.selected }.coerceAtLeast(0)
        private set

    init {
        orientation = HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        field.layout?.backgroundColor?.let { setBackgroundColor(PulseColors.resolveColor(context, it)) }
        val padding = DensityUtils.intDpToPx(12)
        field.options.forEachIndexed { index, option ->
            val tab = TextView(context)
            tab.text = option.text
            tab.gravity = Gravity.CENTER
            tab.setPadding(padding, padding, padding, padding)
            FontStyle.setFont(tab, FontFactory.fieldBodyFont())
            tab.contentDescription = option.accessibilityLabel ?: option.text
            tab.setOnClickListener { select(index) }
            tabs.add(tab)
            option.view = tab
            // A width of 0 with weight 1 gives every tab an equal share of the row.
            addView(tab, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        showSelection()
        field.view = this
    }

    /** Picks the tab at that index and tells the field's listener; an unknown index is ignored. */
    fun select(index: Int) {
        if (index !in field.options.indices) return
        selectedIndex = index
        showSelection()
        field.clickActionListener?.onClick(field)
    }

    private fun showSelection() {
        // The options' selected flags follow selectedIndex, so at most one option is marked
        // selected.
        field.options.forEachIndexed { index, option -> option.selected = index == selectedIndex }
        tabs.forEachIndexed { index, tab ->
            val picked = index == selectedIndex
            tab.isSelected = picked
            tab.setTextColor(if (picked) accent else PulseColors.resolveColor(context, "darkGray"))
            tab.background = if (picked) GradientDrawable().apply {
                setStroke(DensityUtils.intDpToPx(2), accent)
            } else null
        }
    }

    override fun getField(): FormField = field

    /**
     * The option's value, or its text when the value is null.
     */
    override fun getFieldValue(): Any? = field.options.getOrNull(selectedIndex)?.let { it.value ?: it.text }

    /** Picks the tab whose option has that value (or text), without telling the listener. */
    override fun setFieldValue(value: Any?) {
        // Both sides are compared as strings, so the number 2 matches an option value of "2". The
        // first option matching on value or text wins. A value that matches nothing leaves the
        // picked tab as it is.
        val index = field.options.indexOfFirst { it.value == value?.toString() || it.text == value?.toString() }
        if (index >= 0) {
            selectedIndex = index
            showSelection()
        }
    }

    /**
     * A reset keeps the picked tab.
     */
    override fun reset() {}

    override fun getBottomMargin(): Int = 0

    override fun validate() {
        tabs.forEach { FontStyle.setFont(it, FontFactory.fieldBodyFont()) }
    }

    companion object {
        const val TYPE = "tabBar"

        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = TabBarView(context, field)
            // The margins are applied after the view is added. The result says whether the view
            // was added.
            val added = FormScreenBuilder.addFieldToGroup(context, root, index, view, field)
            FormScreenBuilder.applyFieldMargins(context, field)
            return added
        }
    }
}
