package com.gardafen.members.sdk.views.form.text.field.container

/**
 * A text container with length limits; a null limit means there is none.
 */
interface FieldTextContract {
    /**
     * TextAreaFieldContainer fills these from getMinLength and getMaxLength.
     */
    val minLen: Int?
    val maxLen: Int?
}
