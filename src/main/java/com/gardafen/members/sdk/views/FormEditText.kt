/*
 * Builds the text input of a FormFieldView. The constructor reads the field's params to decide
 * whether the keyboard shows a Next action and whether native autofill may fill the input, then
 * sets colors, typography, padding and an accessibility delegate. When the user picks Next, the
 * ScreenHost is told the container has focus. Key events that reach the view before the IME go to
 * the ScreenHost first. A Back key the host does not take clears the activated state, notifies
 * onDeactivatedListener and marks the activity as having no focused field.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ViewCompat
import accessibility.TextInputAccessibility
import app.display.DensityUtils.intDpToPx
import app.screens2.ScreenHost
import app.ui.PulseColors
import app.ui.form.TextStyles
import app.ui.util.applyTypographyScaled
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.views.form.text.field.container.DeactivatedListener

/**
 * `FormEditText` is a custom `EditText` providing:
 *  1) notifying its listener
 *  about its deactivated state when Back is pressed.
 *
 *  2) handling of the soft keyboard "Next" action.
 */
@SuppressLint("ViewConstructor")
open class FormEditText(
    private val activity: MainActivity2,
    private val actionListener: ScreenHost?,
    private val fieldContainer: FormFieldView
) : AppCompatEditText(
    activity, null,
    android.R.attr.editTextStyle
) {

    /**
     * FormField specific properties.
     */
    private val locked: Boolean
    private val nativeAutofill: Boolean

    var onDeactivatedListener: DeactivatedListener? = null

    init {
        // Parent EditText container elements.
        locked = fieldContainer.field?.params?.contains("JalriRaOptionLocked") == true
        nativeAutofill = fieldContainer.field?.params?.contains("JalriRaOptionNativeAutofill") == true

        // A locked field offers no IME action, so onEditorAction never sees IME_ACTION_NEXT from
        // it and the host is never asked to move focus.
        val imeKey = if (locked) EditorInfo.IME_ACTION_NONE else EditorInfo.IME_ACTION_NEXT
        imeOptions = imeKey

        // Requires the container to have a field at this point; the !! throws otherwise.
        PulseColors.applyCursorColor(
            this,
            fieldContainer.field!!.screen?.barColor
        )

        // importantForAutofill exists only from API 26, hence the version check; older devices
        // keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importantForAutofill = when (nativeAutofill) {
                true -> IMPORTANT_FOR_AUTOFILL_YES
                false -> IMPORTANT_FOR_AUTOFILL_NO
            }
        }

        background = null
        setTextColor(Color.parseColor("#181919"))
        setHintTextColor(Color.parseColor("#919393"))
        applyTypographyScaled(TextStyles.regularStyle)

        val paddingChart = intDpToPx(12)
        val paddingMedium = intDpToPx(8)
        setPadding(paddingChart, paddingMedium, paddingChart, paddingMedium)

        ViewCompat.setAccessibilityDelegate(
            this, TextInputAccessibility(fieldContainer, this, fieldContainer.field)
        )
    }

    override fun onEditorAction(actionCode: Int) {
        if (actionCode == EditorInfo.IME_ACTION_NEXT) {
            actionListener?.onFieldFocused(fieldContainer)
        }
        super.onEditorAction(actionCode)
    }

    override fun onKeyPreIme(
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        // Try giving priority to an activity level listener.
        if (actionListener?.onKeyPressed(fieldContainer, event) == true) {
            // When the host takes the key, the Back handling below is skipped, so the deactivation
            // listener is not called.
            return true
        }

        // Intercept BACK.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Deactivate the editor.
            isActivated = false
            onDeactivatedListener?.onDeactivated()
            activity.isFieldFocused = false
        }

        return super.dispatchKeyEvent(event)
    }
}
