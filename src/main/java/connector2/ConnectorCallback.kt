package connector2

/**
 * An implementation of this interface can receive a connector result.
 */
internal fun interface ConnectorCallback {
    /**
     * The result is typed Any?, so implementations must handle null.
     */
    fun onResult(result: Any?)
}
