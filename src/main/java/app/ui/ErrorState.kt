package app.ui

/**
 * A simple mutable holder of an error status that implements ErrorDisplayable.
 */
open class ErrorState : ErrorDisplayable {

    private var hasError: Boolean = false

    /**
     * Returns the inverse of the stored error flag, so true here means no error status was set.
     */
    override fun isValid(): Boolean {
        return !hasError
    }

    override fun setErrorMessage(errorMessage: String?) {
        super<ErrorDisplayable>.setErrorMessage(errorMessage)
    }

    override fun setErrorStatus(hasError: Boolean) {
        this.hasError = hasError
    }
}
