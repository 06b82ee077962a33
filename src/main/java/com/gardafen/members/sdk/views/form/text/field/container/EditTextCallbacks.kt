package com.gardafen.members.sdk.views.form.text.field.container

import android.widget.EditText

/**
 * A field container whose value is typed into an EditText, with the listeners of that input.
 */
interface EditTextCallbacks {
    val textInputView: EditText
    /**
     * Both listeners start as null in TextInputFieldView and are called only once set.
     */
    var editTextActionListener: EditTextActionListener?
    var onDeactivatedListener: DeactivatedListener?
}
