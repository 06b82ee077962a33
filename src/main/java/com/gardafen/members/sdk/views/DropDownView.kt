package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Spinner
import android.widget.TextView
import app.display.DensityUtils
import app.ui.FontFactory
import com.activeandroid.util.ReflectionUtils
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField

/**
 * Full-width dropdown of a form field. The rows show the option texts of [optionsSource]; the
 * list of [items] is the one the owning field fills and reads, so the dropdown always shows the
 * field's current options. Opening and closing the list is reported to a [SpinnerEventsListener].
 */
@SuppressLint("ViewConstructor")
class DropDownView(
    context: Context,
    private val field: FormField,
    private val items: MutableList<String>,
    private val optionsSource: OptionsSource
) : Spinner(context, MODE_DROPDOWN) {

    /** Told when the option list opens and closes. */
    interface SpinnerEventsListener {
        fun onPopupShown()
        fun onPopupHidden()
    }

    private var spinnerEventsListener: SpinnerEventsListener? = null
    private var popupShowing = false
    private val optionAdapter = OptionAdapter()

    init {
        adapter = optionAdapter
    }

    fun setSpinnerEventsListener(listener: SpinnerEventsListener?) {
        spinnerEventsListener = listener
    }

    override fun isPopupShowing(): Boolean = popupShowing

    /** Replaces the options with these texts. */
    fun setDropDownItems(options: List<String>) {
        // Given the very list it already holds, clearing would empty both lists, so the adapter is
        // only told of the change.
        if (options !== items) {
            items.clear()
            items.addAll(options)
        }
        optionAdapter.notifyDataSetChanged()
    }

    /**
     * A tap opens the list through the listener, which calls [showPopup]; without a listener the
     * list opens directly.
     */
    override fun performClick(): Boolean {
        val listener = spinnerEventsListener
        if (listener != null) {
            // With a listener, a tap only reports the list as open. The list itself opens only
            // when the listener calls showPopup.
            popupShowing = true
            listener.onPopupShown()
            return true
        }
        return showPopup()
    }

    /** Opens the option list. */
    fun showPopup(): Boolean {
        popupShowing = true
        // Spinner's own performClick is what opens the dropdown list.
        return super.performClick()
    }

    /** Closes the option list if it is open and reports it closed. */
    fun dismissPopup() {
        // Returning early keeps onPopupHidden from being reported for a list that is not open.
        if (!popupShowing) return
        // The platform spinner keeps its popup private; it is reached through its field.
        val popup = ReflectionUtils.getPrivateField(Spinner::class.java, this, "mPopup")
        // If the popup cannot be reached or dismissed, the list is still reported closed below.
        runCatching { popup?.javaClass?.getMethod("dismiss")?.invoke(popup) }
        notifyPopupClosed()
    }

    /** Reports the list closed. */
    fun notifyPopupClosed() {
        popupShowing = false
        spinnerEventsListener?.onPopupHidden()
    }

    /** The window gets its focus back when the option list closes. */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Regaining window focus is taken to mean the list has closed, including closes by a tap
        // outside or by back.
        if (popupShowing && hasWindowFocus) {
            notifyPopupClosed()
        }
    }

    /** Options added to the list since the last change are counted before a selection. */
    override fun setSelection(position: Int) {
        // The owning field may fill items directly. The adapter is told first, so the spinner
        // counts every option before it selects one.
        if (count != items.size) optionAdapter.notifyDataSetChanged()
        // A selection already made is kept as it is, so a listener that selects again stops.
        if (position == selectedItemPosition) return
        super.setSelection(position)
    }

    /**
     * The source's text comes first. An empty text falls back to the item itself, and a position
     * past the items gives "".
     */
    private fun optionText(position: Int): String =
        optionsSource.getOptionText(position).ifEmpty { items.getOrNull(position).orEmpty() }

    private inner class OptionAdapter : BaseAdapter() {
        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            row(position, convertView, false)

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
            row(position, convertView, true)

        private fun row(position: Int, convertView: View?, dropDown: Boolean): View {
            // A recycled row is reused only if it is a TextView. New rows get their font, colour
            // and single line once.
            val view = convertView as? TextView ?: TextView(context).apply {
                FontStyle.setFont(this, FontFactory.fieldBodyFont())
                setTextColor(-0xe7e6e7)
                isSingleLine = true
            }
            // Closed rows use 12 dp of padding and rows in the open list 16 dp, with half of that
            // above and below: 16 dp sides, 8 dp top and bottom.
            val padding = DensityUtils.intDpToPx(if (dropDown) 16 else 12)
            view.setPadding(padding, padding / 2, padding, padding / 2)
            view.text = optionText(position)
            // The closed field carries the field title for screen readers. Rows of the open list
            // read only their own text.
            view.contentDescription = if (dropDown) null else field.title
            return view
        }
    }
}
