package app.ui

interface ValidatableField : ErrorDisplayable {
    /**
     * Fields are editable unless an implementation says otherwise.
     */
    fun isEditable(): Boolean = true

    /** Error message of the field; null by default. */
    fun getFieldErrorMessage(): String? = null
}
