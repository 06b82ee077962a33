package com.gardafen.members.sdk.views.form.text.field.container

/**
 * A plain text input container: the field every text field falls back to when no option picks a
 * special one, and the number input of a phone field.
 */
interface FallbackFieldView : FieldContainer, EditTextCallbacks
