/*
 * Builds a dropdown form field as a row of a divider icon, a DropDownView and a status column
 * holding a progress spinner, a down arrow and the lock icon. It keeps the chosen option index in
 * sync with the FormField's options. The init block fills dropDownItems from those options and
 * picks the first selection before the views are added. Popup open and close events from
 * DropDownView pass through the spinner events listener, which switches the highlight status and
 * makes accessibility announcements. Item selections are reported in turn to the item-changed
 * listener, the dropdown listener and the controller.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import accessibility.DropdownAccessibility
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.base.BaseScreen
import app.res.ViewIds
import app.ui.AppUtils
import app.util.DebugLog
import app.ui.PulseComponentStyle
import app.ui.ScreenParser
import app.ui.util.localizeOrEmpty
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.views.DropDownSelectedListener
import com.gardafen.members.sdk.views.DropDownView
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.OptionsSource
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import fieldaction.FieldProperty
import fieldvalidation.FieldViewFactory
import fieldvalidation.validateField
import org.json.JSONObject

class DropDownField2(mainAct: MainActivity2, private val host: FormFieldView,
                     controller: BaseScreen?,
                     jalriRa: FormField, componentStyle: PulseComponentStyle,
                     selectedValueProvider: OptionsSource
) :
    BaseTextField(jalriRa, mainAct, controller, componentStyle), DropDownField {
    override var dropDownSelectedListener: DropDownSelectedListener? = null
    /**
     * Index into jalriRa.options of the current choice, or -1 when nothing has been chosen.
     */
    var selectedOption: Int = -1
    /**
     * Display texts, kept index-aligned with jalriRa.options so a position can be used in either
     * list.
     */
    var dropDownItems: ArrayList<String>  = java.util.ArrayList<String>()
    private val clickListener: View.OnClickListener
    override val statusContainer: ViewGroup
    override val leftIcon: ImageView
    override val spinner: ProgressSpinner
    override val downArrow: ImageView
    override val dropDown: DropDownView
    private var loading = false

    /**
     * Order matters: clickListener and statusContainer must exist before createDownArrow, which
     * attaches the listener to the container. dropDown must exist before setDropdownSelector
     * configures it.
     */
    init {
        clickListener = FieldClickListener(jalriRa, this)
        statusContainer = FieldViewFactory.createColumnLayout(mainAct, resources)
        leftIcon = FieldViewFactory.createDividerIcon(context)
        spinner = FieldViewFactory.createProgressSpinner(context)
        downArrow = createDownArrow()
        dropDown = DropDownView(mainAct, jalriRa, dropDownItems, selectedValueProvider)
        setDropdownSelector(createSpinnerEventListener())
        setupAccessibility()
        this.host.titleView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        this.host.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS)
        // Status column children stack as spinner, arrow, lock icon, and the row becomes icon (0),
        // dropdown (1), status column (2).
        statusContainer.addView(this.spinner)
        statusContainer.addView(this.downArrow)
        statusContainer.addView(lockedIcon)
        addAsyncViews(statusContainer)
        addView(this.leftIcon, 0)
        addView(dropDown, 1)
        addView(statusContainer, 2)
        applyViewOnlyOption()
        validateIfNeeded()
        validateField(jalriRa)
    }

    /**
     * The status column only gets its click listener when the field is editable, so taps there
     * open the dropdown through FieldClickListener.
     */
    private fun createDownArrow(): ImageView {
        val arrow: ImageView = FieldViewFactory.createDecorativeIcon(context)

        val isLocked: Boolean = jalriRa?.params?.contains("JalriRaOptionLocked") == true
        val isViewOnly: Boolean = jalriRa?.params?.contains("JalriRaOptionViewOnly") == true

        // Locked or view-only fields hide the arrow and leave the column unclickable.
        if (isLocked || isViewOnly) {
            arrow.visibility = View.GONE
        } else {
            statusContainer.setOnClickListener(clickListener)
        }

        this.labelFor = arrow.id
        return arrow
    }

    private fun setupAccessibility() {
        ViewCompat.setAccessibilityDelegate(dropDown, DropdownAccessibility(dropDown, jalriRa, { text }))
    }

    /**
     * True only when an option is chosen and that option carries a non-empty value. plainText then
     * returns the value instead of the display text.
     */
    private fun getShouldReturnDropDownFieldValue(): Boolean {
        if (selectedOption != -1 && jalriRa!!.options.isNotEmpty() && jalriRa!!.options.size >= selectedOption)  {
            if( jalriRa!!.options[selectedOption].value.isNotEmpty() ){
                return true
            }
        }
        return false
    }

    private fun setDropdownSelector(spinnerEventsListener: DropDownView.SpinnerEventsListener?) {
        var inited = false

        // Copies every option's text. If several options are marked selected, the last one wins.
        // Each text assignment goes through the text setter, which also notifies
        // itemChangedListener.
        for (i in 0..<jalriRa!!.options.size) {
            val o: FieldOption = jalriRa!!.options[i]
            dropDownItems.add(o.text)
            if (o.selected) {
                inited = true
                selectedOption = i
                text = o.text
            }
        }

        // A single non-empty option, or the first of several when none is preselected, becomes the selection
        if (jalriRa!!.options.size == 1) {
            val o: FieldOption = jalriRa!!.options[0]
            if (o.text.isNotEmpty()) {
                selectedOption = 0
                text = o.text
            }
        } else if( (jalriRa!!.options.size > 1) && !inited){
            selectedOption = 0
            text = jalriRa!!.options[0].text
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dropDown.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            dropDown.defaultFocusHighlightEnabled = false
        }
        host.clickListener=clickListener
        dropDown.setBackgroundColor(Color.TRANSPARENT)
        dropDown.setSpinnerEventsListener(spinnerEventsListener)
        dropDown.onFocusChangeListener = View.OnFocusChangeListener { view: View, hasFocus: Boolean ->
            handleFocusChange(
                this,
                view,
                hasFocus
            )
        }
        // Zero width with weight 1 lets the dropdown take whatever row width the icon and status
        // column leave.
        var params =
            LinearLayout.LayoutParams(0, mainAct!!.resources.getDimensionPixelSize(ViewIds.dropDownHeight))
        params.gravity = Gravity.CENTER_VERTICAL
        params.weight = 1.toFloat()
        dropDown.layoutParams = params

        // The selection listener is attached only when options exist at construction time.
        if (jalriRa!!.options.size > 0) {
            dropDown.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                    // Callbacks fire in a fixed order: itemChangedListener, then
                    // dropDownSelectedListener, then the controller. Status is then set back to
                    // DEFAULT, which removes any focus highlight.
                    selectedOption = position
                    val value: String = dropDownItems[position]
                    dropDown.setSelection(position)

                    if (TextUtils.isEmpty(value)) {
                        view?.setContentDescription("No option selected".localizeOrEmpty())
                    }

                    this@DropDownField2.itemChangedListener?.onItemChanged()

                    this@DropDownField2.dropDownSelectedListener?.onItemSelected(position)

                    controller?.onOptionSelected(host, value, position)

                    status = FieldContainer.FieldStatus.DEFAULT
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        // Same locked and view-only flags as createDownArrow, so a field with a hidden arrow also
        // rejects selection.
        dropDown.isEnabled = !(jalriRa?.params?.contains("JalriRaOptionLocked") == true
            || jalriRa?.params?.contains("JalriRaOptionViewOnly") == true)
        dropDown.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * Focus changes always hide the keyboard. Gaining focus highlights the field only outside
     * touch mode, such as with keyboard or directional navigation. Touch users get the highlight
     * from onPopupShown instead.
     */
    private fun handleFocusChange(dropDownField: DropDownField2, view: View, hasFocus: Boolean) {
        AppUtils.setKeyboardEnabled(dropDownField.mainAct, false)
        if (!hasFocus) {
            dropDownField.setHighlighted(false)
        } else if (!view.isInTouchMode()) {
            dropDownField.setHighlighted(true)
        }
    }

    private fun setHighlighted(highlighted: Boolean) {
        status = if (highlighted) FieldContainer.FieldStatus.FOCUSED else FieldContainer.FieldStatus.DEFAULT
    }

    /**
     * Example: with options [Red/"r", Blue/""], choosing Red yields "r". Choosing Blue falls back
     * to the displayed text "Blue".
     */
    override val plainText: String
        get() = if (getShouldReturnDropDownFieldValue())
            jalriRa!!.options[selectedOption].value
        else
            text


    /**
     * Only closes an open popup and leaves the selection as it is.
     */
    override fun reset() {
        if (dropDown.isPopupShowing()) {
            dropDown.notifyPopupClosed()
        }
    }

    override var itemChangedListener: DropDownField.ItemChangedListener? = null

    /**
     * Replaces the options with the "options" array from the property data. Null data leaves the
     * field untouched. After clearing the text, the first option is selected. If the new list is
     * empty, setDropdownSelection(0) does nothing because 0 is not below size 0.
     */
    override fun setItems(property: FieldProperty) {
        val data: JSONObject? = property.data
        if (data != null) {
            jalriRa!!.options.clear()
            ScreenParser.parseOptions(jalriRa!!, data.optJSONArray("options"))
            val options: List<String> = jalriRa!!.options.map { it.text }
            this.dropDown.setDropDownItems(options)
            dropDownItems.clear()
            dropDownItems.addAll(options)
            text = ""
            setDropdownSelection(0)
        }
    }

    /**
     * Selects the first item whose text equals the given string. Unknown strings are ignored.
     */
    fun setTextValue(selection: String) {
        if (this.dropDownItems.contains(selection)) {
            this.dropDown.setSelection(dropDownItems.indexOf(selection))
        }
    }

    /**
     * Each option is checked by value first, then by text, and a later match overwrites an earlier
     * one. Example: value "b" against options with values [a, b, b] selects index 2. With no
     * match, the previous selectedOption, if any, is applied again.
     */
    override fun applyFieldValue(value: String?) {
        for (i in 0..<jalriRa!!.options.size) {
            val o: FieldOption = jalriRa!!.options[i]
            val v: String? = o.value
            val t: String? = o.text
            if (v != null && !v.isEmpty() && (v == value)) {
                selectedOption = i
            } else if (t != null && !t.isEmpty() && (t == value)) {
                selectedOption = i
            }
        }
        if (selectedOption != -1) {
            setDropdownSelection(selectedOption)
        }

    }

    /**
     * The popup is closed only if it is showing, and focus is dropped along with it.
     */
    override fun onDefaultStatus() {
        if (dropDown.isPopupShowing()) {
            dropDown.clearFocus()
            dropDown.dismissPopup()
        }
    }

    override fun onFocusedStatus() {
        dropDown.requestFocus()
    }

    /**
     * The arrow is made visible again after the base disabled styling, even if createDownArrow hid
     * it.
     */
    override fun onDisabledStatus() {
        super.onDisabledStatus()
        downArrow.visibility = View.VISIBLE
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        dropDown.isEnabled = enabled
    }

    /**
     * The spinner is both shown and animated only while loading.
     */
    override fun setLoading(loading: Boolean) {
        this.loading = loading
        spinner.visibility = if (loading) View.VISIBLE else View.GONE
        spinner.isAnimating = loading
    }

    override var text: String
        // An empty item list or an unset position reads as empty text.
        get() = dropDownItems.getOrNull(dropDown.getSelectedItemPosition()) ?: ""
        set(value) {

        // The listener fires before the lookup, even when the value is not in the list and no
        // selection happens.
        itemChangedListener?.onItemChanged()

        // indexOf picks the first item with equal text, so duplicate texts always resolve to the
        // earliest position.
        val index: Int = dropDownItems.indexOf(value)
        if (index != -1) {
            dropDown.setSelection(index)
        }
        }

    /**
     * Indexes at or beyond the option count are ignored. Otherwise exactly one option keeps
     * selected = true, and the field index, text and dropdown position all move to it.
     */
    override fun setDropdownSelection(selectedOption: Int) {
        if (selectedOption < jalriRa!!.options.size) {
            val o = jalriRa!!.options[selectedOption]
            if (o != null) {
                for (i in 0..<jalriRa!!.options.size) {
                    val option = jalriRa!!.options[i]
                    if (i == selectedOption) {
                        option.selected = true
                        this.selectedOption = selectedOption
                        text = o.text
                    } else {
                        option.selected = false
                    }
                }
                dropDown.setSelection(selectedOption)
            }
        }
    }

    private fun createSpinnerEventListener(): DropDownView.SpinnerEventsListener {
        return object : DropDownView.SpinnerEventsListener {
            /**
             * The field is restyled as active and any error is hidden before the popup opens. The
             * external spinnerEventListener is told last.
             */
            override fun onPopupShown() {
                val title: TextView? = host.titleView
                if (title != null) title.setTextColor(0xFF565757.toInt())
                setHighlighted(true)
                host.hideErrorMessage()
                downArrow.visibility = View.VISIBLE
                AppUtils.setKeyboardEnabled(mainAct, false)
                this@DropDownField2.dropDown.showPopup()
                this@DropDownField2.dropDown.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                this@DropDownField2.dropDown.announceForAccessibility("Dropdown Open".localizeOrEmpty())
                if (spinnerEventListener != null) spinnerEventListener!!.onPopupShown()
            }

            override fun onPopupHidden() {
                // Outside touch mode the highlight is kept, since focus stays on the dropdown.
                if (dropDown.isInTouchMode) {
                    setHighlighted(false)
                }

                // Announce the result once the popup has finished closing
                mainAct!!.handler.postDelayed({
                    if (text.isNotEmpty()) {
                        dropDown.announceForAccessibility(
                            "Option selected.".localizeOrEmpty() + " " + "Dropdown Closed.".localizeOrEmpty()
                        )
                    } else {
                        dropDown.announceForAccessibility(
                            "Nothing selected.".localizeOrEmpty() + " " + "Dropdown Closed.".localizeOrEmpty()
                        )
                    }
                }, 100)

                if (spinnerEventListener != null) spinnerEventListener!!.onPopupHidden()
            }
        }
    }

    override var spinnerEventListener: DropDownView.SpinnerEventsListener? = null

    override fun setContainerFocusable(focusable: Boolean) {
        dropDown.setFocusable(focusable)
    }

    override fun setContainerFocusableInTouchMode(focusableInTouchMode: Boolean) {
        dropDown.setFocusable(focusableInTouchMode)
    }

    /**
     * Logs the field name and forwards the click to dropDown, so taps on the status column open
     * the same popup as taps on the dropdown.
     */
    class FieldClickListener(private val jalriRa: FormField, private val dropDownField: DropDownField2) :
        View.OnClickListener {
        override fun onClick(v: View) {
            DebugLog.logDebug(this, "Field clicked " + jalriRa.name)
            dropDownField.dropDown.performClick()
        }
    }

    companion object
}
