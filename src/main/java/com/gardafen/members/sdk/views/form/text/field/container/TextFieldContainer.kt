/*
 * Builds the input row for a single-line form field: an AutocompleteFieldView that fills the row,
 * a divider icon, and a status column holding an optional clear button, async-validation views and
 * a lock icon. Option strings in the field's params set the hint color, keyboard suggestions,
 * clear button and locked state. Gaining focus restyles the host's title, hides its error and
 * marks the activity as focused; deactivation resets status to DEFAULT and may start async
 * validation. Every write through the text property notifies the item listener and revalidates.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import app.base.BaseScreen
import app.res.ViewIds
import app.ui.PulseColors
import app.ui.form.TextStyles
import app.ui.util.applyTypography
import app.ui.util.localize
import app.ui.util.toStringOrEmpty
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.AutocompleteFieldView
import com.gardafen.members.sdk.views.FormFieldView
import fieldvalidation.FieldViewFactory
import fieldvalidation.validateField

class TextFieldContainer(
    mainAct: MainActivity2, private val host: FormFieldView, controller: BaseScreen?,
    jalriRa: FormField
) : BaseTextFieldContainer(jalriRa, mainAct, controller) {
    override val statusContainer: ViewGroup
    override val closeButton: ImageView?
    override val textInputView: AutocompleteFieldView
    override var editTextActionListener: EditTextActionListener? = null
    override var onDeactivatedListener: DeactivatedListener? = null
    override var itemChangedListener: DropDownField.ItemChangedListener? = null
    override val leftIcon: ImageView

    @SuppressLint("ClickableViewAccessibility")
    private fun createTextInputView(): AutocompleteFieldView {
        // Create text input view
        val input = AutocompleteFieldView(
            mainAct, controller, jalriRa , host)
        input.setTextColor(-0xe7e6e7)
        input.setHintTextColor(-0x6e6c6d)
        input.applyTypography(TextStyles.regularStyle)
        // Hide the title from accessibility services
        host.titleView?.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        )
        // let is called without ?., so the block also runs when params is null, hence the explicit
        // null check; calendar and time picker fields get a dark gray hint.
        jalriRa?.params.let {
            if (it != null && it.contains("JalriRaOptionCalendarPicker")) input.setHintTextColor(
                PulseColors.resolveColor(mainAct, "darkGray")
            )
            else if (it != null && it.contains("JalriRaOptionTimePicker")) input.setHintTextColor(
                PulseColors.resolveColor(mainAct, "darkGray")
            )
        }
        input.setCursorVisible(false)
        input.setSingleLine(true)
        input.setBackgroundColor(Color.TRANSPARENT)

        // Turns off keyboard suggestions for auto-correct-none fields by replacing the whole input
        // type with plain text.
        jalriRa?.params.let {
            if (it != null && it.contains("JalriRaOptionAutoCorrectNone")) {
                input.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            }
        }

        // Zero width with weight 1 lets the input take whatever width the divider icon and status
        // column leave in the LinearLayout row.
        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
        params.weight = 1f
        input.setLayoutParams(params)
        val padding = resources.getDimensionPixelSize(ViewIds.textFieldPadding)
        input.setPadding(padding, 0, padding, 0)
        // Locked and view-only inputs get no input listeners and no deactivation callback, so
        // onTextInputDeactivated never runs for them.
        if ((jalriRa?.params?.contains("JalriRaOptionLocked") == true) ||
            (jalriRa?.params?.contains("JalriRaOptionViewOnly") == true)
        ) {
            // Locked/view-only setting overrides everything
            input.isActivated = false
            input.isEnabled = false
        } else {
            // Add input listeners
            setUpTextInputListeners(input)

            // Apply focus/status listeners
            input.setOnDeactivatedListener(
                object : AutocompleteFieldView.OnDeactivatedListener {
                    override fun onDeactivated() {
                        onTextInputDeactivated(this@TextFieldContainer)
                    }
                })
        }

        // If a default/placeholder value is present, set it
        if (jalriRa.placeholder != null && jalriRa.placeholder.isNotEmpty()) {
            input.setText(jalriRa.placeholder)
        }
        input.addTextChangedListener(textWatcher)

        // Set container view's label-for this view
        setLabelFor(input.id)
        return input
    }

    override var text: String
        get() {
            val text = textInputView.text.toString()
            jalriRa?.params.let {
                // For search fields the localized current-location suffix is stripped: if localize
                // returned "here", "Park St here" reads back as "Park St". Empty text skips the
                // replace.
                if (it != null && it.contains("JalriRaOptionSearch") && text.isNotEmpty()) {
                    return text.replace(" " + localize("current_location"), "")
                }
            }
            return text
        }
        set(value) {
            // The view is updated only when value matches a dropdown item; with null items or no
            // match the shown text stays, but the listener and validation below still run.
            textInputView.getDropDownItems()?.let {
                if (it.contains(value)) {
                    textInputView.setText(value)
                }
            }

            if (value.isEmpty()) closeButton?.setVisibility(View.GONE)
            itemChangedListener?.onItemChanged()
            validateValue()
        }

    /**
     * Status goes back to DEFAULT first, then async validation starts for fields with that option,
     * and only after that are outside listeners told.
     */
    private fun onTextInputDeactivated(container: TextFieldContainer) {
        // Reset the field status
        container.status = FieldContainer.FieldStatus.DEFAULT
        container.jalriRa?.params.let {
            if (it != null && it.contains("JalriRaOptionAsyncValidation")) container.validateAsync()
        }

        // Let dependent classes know
        container.onDeactivatedListener?.onDeactivated()
    }

    override fun onDefaultStatus() {
        closeButton?.setVisibility(View.GONE)
    }

    override fun setContainerEnabled(enabled: Boolean) {
        super.setContainerEnabled(enabled)
        textInputView.setEnabled(enabled)
    }

    /**
     * Puts the cursor at the end of the current text and shows the clear button only when there is
     * text to clear.
     */
    override fun onFocusedStatus() {
        onFocusGained()
        textInputView.requestFocus()
        textInputView.setSelection(text.length)
        if (!text.isEmpty()) closeButton?.setVisibility(View.VISIBLE)
    }

    override fun applyFieldValue(value: String?) {
        // Null leaves the field unchanged; any other value goes through the text setter, so it is
        // shown only if it is a dropdown item.
        if (value == null) return
        text = value
    }

    private fun onFocusGained() {
        // Apply label styling
        host.titleView?.setTextColor(-0xa9a8a9)

        // Update the UI
        host.beginTransition()
        host.hideErrorMessage()
        textInputView.setCursorVisible(true)
        if (toStringOrEmpty(textInputView.text).isNotEmpty()) showCloseButton()

        // Let dependent classes know
        editTextActionListener?.onEditTextAction()
        // The activity flag is set before refreshFocusState so that the refresh sees this field as
        // focused.
        mainAct.isFieldFocused = true
        mainAct.refreshFocusState()
    }

    override fun setContainerFocusable(focusable: Boolean) = textInputView.setFocusable(focusable)

    override fun setContainerFocusableInTouchMode(focusable: Boolean) =
        textInputView.setFocusableInTouchMode(focusable)

    /**
     * The status column is filled with the optional clear button, async views and lock icon before
     * it is added after the input and divider; view-only handling and validation run last, once
     * every view exists.
     */
    init {
        this.statusContainer = FieldViewFactory.createColumnLayout(mainAct, this.resources)
        this.closeButton =
            if (jalriRa.params?.contains("JalriRaOptionIconClearInput") == true) this.createShowHideButton()
            else null
        this.textInputView = createTextInputView()
        this.leftIcon = FieldViewFactory.createDividerIcon(this.context)
        this.addView(this.textInputView)
        this.addView(this.leftIcon)
        if (this.closeButton != null) this.statusContainer.addView(this.closeButton)
        addAsyncViews(this.statusContainer)
        this.statusContainer.addView(this.lockedIcon)
        this.addView(this.statusContainer)

        // If view-only option has been set, apply it
        applyViewOnlyOption()

        // Validate form's current state
        validateIfNeeded()
        validateField(jalriRa)
    }
}
