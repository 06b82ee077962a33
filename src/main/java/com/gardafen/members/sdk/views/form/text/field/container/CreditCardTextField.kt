package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.text.InputFilter
import android.text.InputType
import app.base.BaseScreen
import app.ui.CardValidator
import app.ui.util.formatCardNumber
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView

/**
 * Card number input: digits only, grouped as the detected card type prints them, for example
 * "4111 1111 1111 1111" or "3782 822463 10005". The value sent is the number without spaces.
 */
@SuppressLint("ViewConstructor")
class CreditCardTextField(
    mainAct: MainActivity2,
    host: FormFieldView,
    controller: BaseScreen?,
    jalriRa: FormField,
) : TextInputFieldView(mainAct, host, controller, jalriRa) {

    init {
        textInputView.inputType = InputType.TYPE_CLASS_NUMBER
        // Nineteen characters hold sixteen digits and three spaces.
        textInputView.filters = arrayOf(InputFilter.LengthFilter(MAX_LENGTH))
        // Any non-digit left after removing the spaces rejects the change, and MaskWatcher puts
        // back the text from before it. Otherwise the digits are regrouped for the detected card
        // type.
        textInputView.addTextChangedListener(MaskWatcher { text, _, _ ->
            val digits = text.replace(" ", "")
            if (digits.any { !it.isDigit() }) null
            else text.formatCardNumber(CardValidator.detectType(digits))
        })
    }

    /**
     * The spaces are only for display, so "4111 1111 1111 1111" is sent as "4111111111111111".
     */
    override val plainText: String
        get() = text.replace(" ", "")

    private companion object {
        const val MAX_LENGTH = 19
    }
}
