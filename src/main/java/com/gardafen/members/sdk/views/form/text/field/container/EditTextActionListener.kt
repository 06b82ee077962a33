package com.gardafen.members.sdk.views.form.text.field.container

/**
 * Told when the user starts editing a text field (the field gains focus for input).
 */
fun interface EditTextActionListener {
    /**
     * TextInputFieldView calls this from onFocusedStatus, after hiding the field's error.
     */
    fun onEditTextAction()
}
