package connector2

/**
 * An implementation of this interface can receive a connector result.
 */
fun interface ConnectorCallback {
    /**
     * A success holds the joined session; a failure holds one of the Connector exceptions.
     */
    fun onResult(result: Result<Any?>)
}
