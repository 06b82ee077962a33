package app.ui

import com.gardafen.members.sdk.data.FormField

/**
 * Error state of a form field that also implements ValidatableField.
 */
class FieldErrorState(private val field: FormField) : ErrorState(), ValidatableField {

    /**
     * Both supertypes offer this member, so the ValidatableField one is picked by name.
     */
    override fun isEditable(): Boolean {
        return super<ValidatableField>.isEditable()
    }

    override fun getFieldErrorMessage(): String? {
        return super<ValidatableField>.getFieldErrorMessage()
    }
}
