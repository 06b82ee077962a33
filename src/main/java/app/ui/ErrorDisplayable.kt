/*
 * Contract for views that validate input and show an error state.
 */
package app.ui

interface ErrorDisplayable {
    fun isValid(): Boolean
    fun setErrorStatus(isError: Boolean)
    fun setErrorMessage(errorMessage: String?) {}
}
