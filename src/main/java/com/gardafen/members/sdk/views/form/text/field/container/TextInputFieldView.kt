/*
 * Builds the default text input row, which the card, date, time and text area containers subclass
 * and then adjust after this init. Construction reads the field's params once. They choose the
 * keyboard, the optional length filter, whether the clear or password button exists, whether the
 * input is disabled, and which MaskWatcher rewrites the typed text. Each edit passes through the
 * mask watcher before textWatcher. onFocusedStatus resets the host's title and error when the user
 * returns to the field.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import app.base.BaseScreen
import app.res.ItemIds
import app.res.ViewIds
import app.ui.getMaxLength
import app.ui.util.formatDateField
import app.ui.util.formatExpiryDate
import app.ui.util.formatPhone
import app.ui.util.formatZipCode
import app.ui.util.validateMonth
import app.ui.util.validateShortNumber
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormEditText
import com.gardafen.members.sdk.views.FormFieldView
import fieldvalidation.FieldViewFactory

/**
 * Plain text input row: divider icon, the input, then a status column with the optional clear or
 * password button, the async validation icons and the locked icon. The keyboard and the typing
 * mask follow the field's options (email, phone, zip code, month, year, date of birth, card
 * expiry date, password).
 */
@SuppressLint("ViewConstructor")
open class TextInputFieldView(
    mainAct: MainActivity2,
    protected val host: FormFieldView,
    controller: BaseScreen?,
    jalriRa: FormField,
) : BaseTextFieldContainer(jalriRa, mainAct, controller), FallbackFieldView {

    /**
     * Holds, from top to bottom, the optional button, the async validation views and the locked
     * icon, in the order the init adds them.
     */
    override val statusContainer: ViewGroup = FieldViewFactory.createColumnLayout(mainAct, resources)
    override val leftIcon: ImageView = FieldViewFactory.createDividerIcon(context)
    /**
     * Any one of the three options creates the button. With none of them this is null and the
     * status column gets no button.
     */
    override val closeButton: ImageView? =
        if (jalriRa.params?.contains("JalriRaOptionIconClearInput") == true ||
            jalriRa.params?.contains("JalriRaOptionShowHidePassword") == true ||
            jalriRa.params?.contains("JalriRaOptionShowPasswordButton") == true
        ) createShowHideButton() else null
    /**
     * It must be a FormEditText: the init casts it to attach the deactivation listener.
     */
    override val textInputView: EditText = FormEditText(mainAct, controller, host)
    override var editTextActionListener: EditTextActionListener? = null
    override var onDeactivatedListener: DeactivatedListener? = null
    override var itemChangedListener: DropDownField.ItemChangedListener? = null

    init {
        val input = textInputView
        input.id = ItemIds.DATA
        input.isSingleLine = true
        // When a field has several options, the first match in inputTypeFor decides the keyboard.
        input.inputType = inputTypeFor(jalriRa)
        // Without max length data there is no filter. Subclasses that assign their own filters
        // array, such as the card field, replace this one.
        jalriRa.getMaxLength()?.let { input.filters = arrayOf(InputFilter.LengthFilter(it)) }
        // Zero width with weight 1 lets the input take all the space between the left icon and the
        // status column.
        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
        params.weight = 1f
        input.layoutParams = params
        val padding = resources.getDimensionPixelSize(ViewIds.textFieldPadding)
        input.setPadding(padding, 0, padding, 0)

        // A locked or view-only input is disabled and gets no listeners, so it cannot be typed
        // into. The date and time subclasses check isEnabled and do not open their pickers.
        if (jalriRa.params?.contains("JalriRaOptionLocked") == true ||
            jalriRa.params?.contains("JalriRaOptionViewOnly") == true
        ) {
            input.isEnabled = false
        } else {
            setUpTextInputListeners(input)
            (input as FormEditText).onDeactivatedListener = DeactivatedListener {
                onDeactivatedListener?.onDeactivated()
            }
        }

        // The field's text is its current value.
        if (!jalriRa.text.isNullOrEmpty()) input.setText(jalriRa.text)
        // Added after the initial setText, so the stored value is shown as given, not reformatted.
        // Added before textWatcher, so a typed change has already been rewritten by the mask when
        // textWatcher's afterTextChanged runs.
        MaskWatcher.forField(jalriRa)?.let { input.addTextChangedListener(it) }
        input.addTextChangedListener(textWatcher)

        // The order of the children is the row's order from left to right: icon, input, status
        // column.
        addView(leftIcon)
        addView(input)
        closeButton?.let { statusContainer.addView(it) }
        addAsyncViews(statusContainer)
        statusContainer.addView(lockedIcon)
        addView(statusContainer)
        // The id given to the input above is what links this row to it as its accessibility label.
        setLabelFor(input.id)

        // These run last, once all children and the initial text are in place.
        applyViewOnlyOption()
        validateIfNeeded()
    }

    /**
     * Hiding the error here clears a message from an earlier check as soon as the field gains
     * focus.
     */
    override fun onFocusedStatus() {
        super.onFocusedStatus()
        host.titleView?.setTextColor(-0xa9a8a9)
        host.hideErrorMessage()
        editTextActionListener?.onEditTextAction()
        mainAct.isFieldFocused = true
    }

    /**
     * Rewrites the typed text into the field's format; a change that the format rejects is
     * undone. For example with the phone option "5551234567" becomes "(555) 123-4567", and with
     * the month option "13" is refused.
     */
    class MaskWatcher(private val format: (text: String, start: Int, count: Int) -> String?) : TextWatcher {
        /**
         * The text before the current change. A change that format rejects with null is restored
         * to it.
         */
        private var previous = ""
        /**
         * The start and count from the latest onTextChanged. Of the masks in forField, only the
         * date-of-birth one uses them.
         */
        private var start = 0
        private var count = 0
        /**
         * True while this watcher rewrites the text itself. The nested callbacks that the replace
         * fires are then ignored, so previous keeps the user's last accepted text and no recursion
         * happens.
         */
        private var editing = false

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            if (!editing) previous = s?.toString().orEmpty()
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            this.start = start
            this.count = count
        }

        override fun afterTextChanged(s: Editable?) {
            if (editing || s == null) return
            val text = s.toString()
            // For example, previous is "1" and typing "3" gives "13". If format returns null, the
            // Editable is set back to "1".
            val formatted = format(text, start, count) ?: previous
            // Text that is already formatted causes no second edit.
            if (formatted != text) {
                editing = true
                s.replace(0, s.length, formatted)
                editing = false
            }
        }

        companion object {
            /** The mask of the field's options; null when the text is free. */
            fun forField(field: FormField): MaskWatcher? {
                // No params means no options, so the text is left free.
                val params = field.params ?: return null
                // The first matching option wins; for example, a field with both the phone and zip
                // options gets the phone mask. The card number has no mask here, because
                // CreditCardTextField adds its own.
                return when {
                    params.contains("JalriRaOptionPhoneNumber") -> MaskWatcher { t, _, _ -> t.formatPhone(field) }
                    params.contains("JalriRaOptionZipCode") -> MaskWatcher { t, _, _ -> t.formatZipCode() }
                    params.contains("JalriRaOptionCreditCardExpDate") -> MaskWatcher { t, _, _ -> t.formatExpiryDate() }
                    params.contains("JalriRaOptionDateOfBirth") -> MaskWatcher { t, s, c -> t.formatDateField(s, c, field) }
                    params.contains("JalriRaOptionMonth") -> MaskWatcher { t, _, _ -> t.validateMonth() }
                    params.contains("JalriRaOptionYear") -> MaskWatcher { t, _, _ -> t.validateShortNumber() }
                    else -> null
                }
            }
        }
    }

    companion object {
        /** The keyboard for the field's options; plain text when none applies. */
        fun inputTypeFor(field: FormField): Int {
            val params = field.params ?: return InputType.TYPE_CLASS_TEXT
            // Password is checked first, so a password field keeps its hidden-text keyboard
            // whatever other options it has.
            return when {
                params.contains("JalriRaOptionPassword") ->
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                params.contains("JalriRaOptionEmail") ->
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                params.contains("JalriRaOptionPhoneNumber") -> InputType.TYPE_CLASS_PHONE
                params.contains("JalriRaOptionZipCode") || params.contains("JalriRaOptionMonth") ||
                    params.contains("JalriRaOptionYear") || params.contains("JalriRaOptionCreditCard") ->
                    InputType.TYPE_CLASS_NUMBER
                params.contains("JalriRaOptionDateOfBirth") || params.contains("JalriRaOptionCreditCardExpDate") ->
                    InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE
                params.contains("JalriRaOptionAutoCorrectNone") ->
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                else -> InputType.TYPE_CLASS_TEXT
            }
        }
    }
}
