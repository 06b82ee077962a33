/*
 * A horizontal form field that pairs a country drop-down with a phone number input and turns the
 * two into one JSON value. On construction it adds both children, sizes the drop-down and applies
 * the field's params flags (view-only, locked, optional, picker disabled). It then attaches the
 * phone formatter and writes the selected country's formatted prefix into the input. Choosing
 * another country sets the formatter's country and resets the input to that prefix. Reading
 * fieldValue strips the prefix and builds JSON, and writing it parses the same shape back. Status
 * writes are normalized against the params flags and mirrored into the phone input.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.DropDownSelectedListener
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.DropDownView
import phone.input.CountryOptionFormatter as CountryPhoneHelper
import phone.input.PhoneInputFormatter
import org.json.JSONObject
import app.res.ItemIds
import app.ui.CallbackListener
import app.ui.logError
import app.display.DensityUtils

/**
 * The view takes its collaborators as constructor arguments, so the usual View constructors for
 * XML inflation are not present and their lint check is suppressed.
 */
@SuppressLint("ViewConstructor")
class PhoneFieldView(
    context: Context,
    private val jalriRa: FormField,
    private val host: FormFieldView,
    private val phoneInputFormatter: PhoneInputFormatter,
    private val countryPhoneHelper: CountryPhoneHelper,
    private val countryCodeDropDown: DropDownField,
    private val phoneNumberTextInput: FallbackFieldView
) : LinearLayout(context), CountryPhoneTextField {

    private companion object {
        private const val MARGIN_DP = 8
    }

    /**
     * Starts at -1, so the first selection event with any valid index counts as a change.
     */
    private var lastCountryIndex: Int = -1
    /**
     * Drop-down positions index into this list, which is read again from the form field on each
     * access.
     */
    private val countries: List<FieldOption> get() = jalriRa.options

    /**
     * The event argument is ignored. Comparing the current position with the last one keeps a
     * re-pick of the same country from wiping the typed number.
     */
    private val dropDownSelectedListener = DropDownSelectedListener { _ ->
        if (hasCountryIndexChanged()) {
            lastCountryIndex = selectedCountryIndex()
            updatePhoneInputForSelectedCountry()
        }
    }
    override var leftIcon: View? = null
        private set
    /**
     * False when params is null or lacks the optional flag.
     */
    override var bypassIsValid: Boolean = jalriRa.params?.contains("JalriRaOptionIsOptional") == true
    /**
     * Stored only on the drop-down; this view keeps no copy.
     */
    override var itemChangedListener: DropDownField.ItemChangedListener?
        get() = countryCodeDropDown.itemChangedListener
        set(value) { countryCodeDropDown.itemChangedListener = value }
    override var statusContainer: ViewGroup? = null
        private set
    override var asyncValidationListener: CallbackListener? = null
    /**
     * Assigned first in init, before any code reads status.
     */
    private var currentStatus: FieldContainer.FieldStatus
    /**
     * Writes go through applyStatus, so the stored value can differ from the one requested.
     */
    override var status: FieldContainer.FieldStatus
        get() = currentStatus
        set(value) = applyStatus(value)
    override var text: String
        get() = phoneNumberTextInput.text
        set(value) { phoneNumberTextInput.text = value }
    /**
     * Each read builds fresh JSON from the current selection and text.
     */
    override var fieldValue: String?
        get() = buildFieldValue()
        set(value) { applyFieldValue(value) }

    init {
        currentStatus = resolveInitialStatus()
        configureSelf()
        // Must run before the margin and width are changed: addView gives each child LinearLayout
        // params, which are margin params and satisfy the cast in adjustDropDownMargin.
        addChildViews()
        adjustDropDownMargin()
        initViews()
        // The formatter is attached as a text watcher first, so it also sees the prefix written by
        // the next call.
        setupPhoneInput()
        updatePhoneInputForSelectedCountry()
        // This runs last, so jalriRa.text replaces the prefix written by
        // updatePhoneInputForSelectedCountry when it is set.
        setInitialText()
    }

    private fun addChildViews() {
        addView(countryCodeDropDown as View)
        addView(phoneNumberTextInput as View)
    }

    /**
     * Sets an 8 dp gap, converted to pixels, between the drop-down and the phone input.
     */
    private fun adjustDropDownMargin() = (countryCodeDropDown as View).apply {
        layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply { marginEnd = DensityUtils.intDpToPx(MARGIN_DP) }
    }

    /**
     * Rehydrate UI from an initial JSON value, if provided.
     * JSON shape: { "countryName": "<name>", "phoneNumber": "<number without country prefix>" }
     */
    private fun applyFieldValue(initialValue: String?) {
        // Null input, unparsable JSON or a missing or null key each return early and leave the UI
        // unchanged.
        val value = initialValue ?: return
        val json = runCatching { JSONObject(value) }.getOrNull() ?: return
        val countryName = json.readString("countryName") ?: return
        val phone = json.readString("phoneNumber") ?: return

        // Matching ignores case, so "france" selects "France". With duplicate names the first one
        // wins.
        val idx = countries.indexOfFirst { it.name.equals(countryName, ignoreCase = true) }
            .takeIf { it != -1 } ?: return

        val item = countries.getOrNull(idx) ?: return
        val formattedPrefix = countryPhoneHelper.format(item)

        // select the country before restoring the number
        countryCodeDropDown.setDropdownSelection(idx)
        // Resets the input to the new country's prefix before the saved number is appended.
        updatePhoneInputForSelectedCountry()

        // restore number after the country prefix
        text = formattedPrefix + phone
    }

    // Reads a string value; missing or null keys give null, read errors are logged
    private fun JSONObject.readString(key: String): String? {
        // A missing key or a JSON null gives null without throwing.
        if (!has(key) || isNull(key)) return null
        return try {
            getString(key)
        } catch (e: Exception) {
            // Any exception from getString is logged and treated as a missing value.
            this.logError(e.message)
            null
        }
    }

    /**
     * Persist state to a simple JSON string:
     * { "countryName": "<name>", "countryCode": "<value>", "phoneNumber": "<number without country prefix>" }
     */
    private fun buildFieldValue(): String? {
        // Gives no value when no country is selected or the position lies outside the list.
        val item = selectedCountry ?: return null
        val prefix = countryPhoneHelper.format(item)
        // Removes every occurrence of the prefix, not just a leading one, then trims. For example,
        // with prefix "+1", "+1 555" becomes "555".
        val localNumber = text.replace(prefix, "").trim()
        // An input holding only the prefix counts as empty, so an untouched field gives null.
        if (localNumber.isEmpty()) return null
        return JSONObject().apply {
            put("countryName", item.name)
            put("countryCode", item.value)
            put("phoneNumber", localNumber)
        }.toString()
    }

    private fun setDropDownWidth() = (countryCodeDropDown as View).apply {
        // Gives the drop-down a fixed width of 70 dp, converted to pixels.
        layoutParams = layoutParams.apply { width = DensityUtils.intDpToPx(70) }
    }

    // --- Lifecycle/config methods ---
    private fun configureSelf() {
        id = ItemIds.phone_field_container
        orientation = HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun initViews() {
        setDropDownWidth()
        updateDropDownEnabled()
        bindDropDownListener()
        bindSpinnerEvents()
    }

    private fun updateDropDownEnabled() {
        val disabled = jalriRa.params?.contains("JalriRaOptionDisabledCountryPicker") == true
        countryCodeDropDown.setContainerEnabled(!disabled)
    }

    private fun bindDropDownListener() {
        countryCodeDropDown.dropDownSelectedListener = dropDownSelectedListener
    }

    private fun bindSpinnerEvents() {
        countryCodeDropDown.spinnerEventListener = object : DropDownView.SpinnerEventsListener {
            // Opening the list clears a warning or error shown on the phone input. currentStatus
            // is not changed.
            override fun onPopupShown() {
                // Reset the phone input to its default state
                phoneNumberTextInput.status = FieldContainer.FieldStatus.DEFAULT
            }
            override fun onPopupHidden() {}
        }
    }

    private fun setupPhoneInput() {
        // Shows the phone keypad, and the formatter watches and reformats every edit.
        phoneNumberTextInput.textInputView.inputType = InputType.TYPE_CLASS_PHONE
        phoneNumberTextInput.textInputView.addTextChangedListener(phoneInputFormatter)

        phoneNumberTextInput.editTextActionListener = object : EditTextActionListener {
            // An editor action such as Done reports the host form as idle.
            override fun onEditTextAction() { setIdleFormStatus() }
        }
    }

    private fun resolveInitialStatus(): FieldContainer.FieldStatus {
        val constraints = jalriRa.params
        return when {
            // View-only is checked first, so it wins when both flags are present.
            constraints?.contains("JalriRaOptionViewOnly") == true -> FieldContainer.FieldStatus.VIEW_ONLY
            constraints?.contains("JalriRaOptionLocked") == true   -> FieldContainer.FieldStatus.DISABLED
            else -> FieldContainer.FieldStatus.DEFAULT
        }
    }

    // --- Public API ---
    override val selectedCountry: FieldOption? get() = countries.getOrNull(selectedCountryIndex())

    /**
     * Enabling asks for DEFAULT, but applyStatus can still turn that into VIEW_ONLY or DISABLED.
     * It also disables the drop-down again when the picker-disabled flag is set.
     */
    override fun setContainerEnabled(enabled: Boolean) {
        countryCodeDropDown.setContainerEnabled(enabled)
        phoneNumberTextInput.setContainerEnabled(enabled)
        status = if (enabled) FieldContainer.FieldStatus.DEFAULT else FieldContainer.FieldStatus.DISABLED
    }

    /**
     * Only focusability is forwarded; status stays as it is.
     */
    override fun setContainerFocusable(focusable: Boolean) {
        countryCodeDropDown.setContainerFocusable(focusable)
        phoneNumberTextInput.setContainerFocusable(focusable)
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        countryCodeDropDown.setContainerFocusableInTouchMode(focusable)
        phoneNumberTextInput.setContainerFocusableInTouchMode(focusable)
    }

    private fun applyStatus(requestedStatus: FieldContainer.FieldStatus) {
        // Normalize incoming status against field constraints
        val normalizedStatus = when {
            // Same precedence as resolveInitialStatus: a locked field asked to show ERROR ends up
            // DISABLED.
            jalriRa.params?.contains("JalriRaOptionViewOnly") == true -> FieldContainer.FieldStatus.VIEW_ONLY
            jalriRa.params?.contains("JalriRaOptionLocked") == true   -> FieldContainer.FieldStatus.DISABLED
            else -> requestedStatus
        }
        currentStatus = normalizedStatus

        // Country dropdown availability respects constraints
        countryCodeDropDown.setContainerEnabled(
            jalriRa.params?.contains("JalriRaOptionDisabledCountryPicker") != true
        )

        // Mirror the status into the phone number input
        when (normalizedStatus) {
            FieldContainer.FieldStatus.DEFAULT -> {
                phoneNumberTextInput.setContainerEnabled(true)
                phoneNumberTextInput.status = FieldContainer.FieldStatus.DEFAULT
                setIdleFormStatus()
            }
            FieldContainer.FieldStatus.FOCUSED -> {
                phoneNumberTextInput.setContainerEnabled(true)
                phoneNumberTextInput.status = FieldContainer.FieldStatus.FOCUSED
                setIdleFormStatus()
            }
            // Unlike the other statuses, WARNING and ERROR leave the host form status as it is.
            FieldContainer.FieldStatus.WARNING -> {
                phoneNumberTextInput.setContainerEnabled(true)
                phoneNumberTextInput.status = FieldContainer.FieldStatus.WARNING
            }
            FieldContainer.FieldStatus.ERROR -> {
                phoneNumberTextInput.setContainerEnabled(true)
                phoneNumberTextInput.status = FieldContainer.FieldStatus.ERROR
            }
            FieldContainer.FieldStatus.VIEW_ONLY -> {
                phoneNumberTextInput.setContainerEnabled(false)
                phoneNumberTextInput.status = FieldContainer.FieldStatus.VIEW_ONLY
                setIdleFormStatus()
            }
            FieldContainer.FieldStatus.DISABLED -> {
                phoneNumberTextInput.setContainerEnabled(false)
                phoneNumberTextInput.status = FieldContainer.FieldStatus.DISABLED
                setIdleFormStatus()
            }

            else -> Unit
        }
    }

    // --- Helpers ---
    private fun hasCountryIndexChanged(): Boolean = selectedCountryIndex() != lastCountryIndex

    /**
     * Does nothing without a selection. Otherwise it replaces whatever was typed with the new
     * prefix.
     */
    private fun updatePhoneInputForSelectedCountry() {
        val item = selectedCountry ?: return
        applyCountryToFormatter(item)
        setPhoneInputInitText(item)
    }

    /**
     * A position outside the countries list makes selectedCountry null.
     */
    private fun selectedCountryIndex(): Int = (countryCodeDropDown.dropDown as DropDownView).selectedItemPosition

    /**
     * Goes through the attached formatter like any other text change.
     */
    private fun setInitialText() { phoneNumberTextInput.textInputView.setText(jalriRa.text) }

    private fun applyCountryToFormatter(item: FieldOption) { phoneInputFormatter.setCountryData(item) }

    private fun setPhoneInputInitText(item: FieldOption) {
        phoneNumberTextInput.text = countryPhoneHelper.format(item)
    }

    /**
     * Sets the host form to Idle; several status changes and the editor action call this.
     */
    private fun setIdleFormStatus() { host.setFormStatus(FormFieldView.FormStatus.Idle) }
}
