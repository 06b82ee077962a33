package com.gardafen.members.sdk.views.form.text.field.container

/**
 * Told when a text input stops being edited: focus left it or Back closed the keyboard.
 */
fun interface DeactivatedListener {
    /**
     * One call covers both loss of focus and Back closing the keyboard.
     */
    fun onDeactivated()
}
