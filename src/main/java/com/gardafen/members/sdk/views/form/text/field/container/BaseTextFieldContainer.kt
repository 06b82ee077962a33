package com.gardafen.members.sdk.views.form.text.field.container

import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import app.base.BaseScreen
import app.ui.AppUtils
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView
import fieldvalidation.FieldHints
import fieldvalidation.FieldViewFactory

/**
 * A field container whose value is typed into an EditText: focus drives the status, a close
 * button clears the text (or shows and hides a password), and text changes are reported to the
 * item changed listener.
 */
abstract class BaseTextFieldContainer(
    jalriRa: FormField,
    mainAct: MainActivity2,
    controller: BaseScreen?,
) : BaseTextField(jalriRa, mainAct, controller), EditTextCallbacks {

    abstract override val textInputView: EditText

    /** The clear or show/hide button at the end of the field; null when the field has none. */
    abstract val closeButton: ImageView?

    private val isPassword: Boolean
        get() = jalriRa.params?.contains("JalriRaOptionPassword") == true

    /**
     * Either option gives the password button. That button stays visible even with no text, unlike
     * a clear button.
     */
    private val hasShowHideButton: Boolean
        get() = jalriRa.params?.contains("JalriRaOptionShowHidePassword") == true ||
            jalriRa.params?.contains("JalriRaOptionShowPasswordButton") == true

    /**
     * Keeps the close button in step with the text and tells the listener that the value
     * changed. A typed value clears the error shown under the field.
     */
    protected val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // The button shows only while the input has focus and text. Empty text hides it,
            // except the password button.
            if (textInputView.hasFocus() && !s.isNullOrEmpty()) showCloseButton()
            else if (s.isNullOrEmpty() && !hasShowHideButton) closeButton?.visibility = View.GONE
            // Only typing (the input has focus) clears the error. A value set from outside leaves
            // the error shown.
            if (textInputView.hasFocus()) (parent as? FormFieldView)?.hideErrorMessage()
            // This runs on every change, including text set through the text property.
            itemChangedListener?.onItemChanged()
        }
    }

    /**
     * The password button shows or hides the typed password; any other close button clears the
     * text.
     */
    protected fun createShowHideButton(): ImageView {
        val button = FieldViewFactory.createPasswordToggle(context, jalriRa)
        button.setOnClickListener {
            if (hasShowHideButton) {
                // The current transformation decides the direction: masked text is shown, shown
                // text is masked again.
                if (textInputView.transformationMethod is PasswordTransformationMethod) {
                    FieldHints.showPassword(textInputView, button)
                } else {
                    FieldHints.hidePassword(textInputView, button)
                }
            } else {
                textInputView.setText("")
                // The button hides right after it clears the text, whether or not the input has
                // focus.
                button.visibility = View.GONE
            }
        }
        return button
    }

    protected fun showCloseButton() {
        closeButton?.visibility = View.VISIBLE
    }

    /**
     * Focus turns the field FOCUSED and leaving it turns it back to DEFAULT and tells the
     * deactivation listener; the Done key leaves the field and hides the keyboard. Password
     * fields are masked.
     */
    protected fun setUpTextInputListeners(input: EditText) {
        if (isPassword) {
            // Password fields start masked. The password button swaps the transformation later.
            input.transformationMethod = PasswordTransformationMethod()
        }
        input.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // The status is set only when it differs, so gaining focus while already FOCUSED
                // does not run the status change again.
                if (status != FieldContainer.FieldStatus.FOCUSED) status = FieldContainer.FieldStatus.FOCUSED
            } else {
                onInputDeactivated()
            }
        }
        input.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Clearing focus runs the focus listener, which deactivates the field as if the
                // member had left it.
                view.clearFocus()
                AppUtils.hideKeyboard(mainAct)
            }
            // Returning false leaves the Done action unconsumed, so the keyboard's default
            // handling still runs.
            false
        }
    }

    /** The input lost focus: back to DEFAULT, the value is checked and the listener told. */
    private fun onInputDeactivated() {
        // Only a FOCUSED field returns to DEFAULT. Any other status is kept.
        if (status == FieldContainer.FieldStatus.FOCUSED) status = FieldContainer.FieldStatus.DEFAULT
        if (jalriRa.params?.contains("JalriRaOptionAsyncValidation") == true) validateAsync()
        onDeactivatedListener?.onDeactivated()
    }

    /** Checks a value that was set from outside the input. */
    protected fun validateValue() {
        // A value set from outside is checked only with the async option. validateAsync checks
        // without that option.
        if (jalriRa.params?.contains("JalriRaOptionAsyncValidation") == true) revalidateOnChange()
    }

    /** Sends the value to the server for checking when it changed since the last check. */
    fun validateAsync() {
        revalidateOnChange()
    }

    override var text: String
        get() = textInputView.text?.toString().orEmpty()
        set(value) {
            textInputView.setText(value)
        }

    override fun applyFieldValue(value: String?) {
        // A null value leaves the text as it is. An empty string clears it.
        if (value == null) return
        text = value
    }

    override fun onFocusedStatus() {
        // Focus is requested only when missing, so the focus listener does not run again.
        if (!textInputView.hasFocus()) textInputView.requestFocus()
        // The password button shows whenever the field is focused, and the clear button only when
        // there is text.
        if (hasShowHideButton || text.isNotEmpty()) showCloseButton()
    }

    override fun onDefaultStatus() {
        // The password button stays visible when the field leaves focus.
        if (!hasShowHideButton) closeButton?.visibility = View.GONE
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.isEnabled = enabled
    }

    override fun setContainerFocusable(focusable: Boolean) {
        textInputView.isFocusable = focusable
    }

    override fun setContainerFocusableInTouchMode(focusable: Boolean) {
        textInputView.isFocusableInTouchMode = focusable
    }
}
