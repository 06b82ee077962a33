package app.flow

/**
 * Told by a [FlowController] when the step it waits for is reached: the provider has arrived.
 */
fun interface HeartbeatListener {
    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun onProviderArrived()
}
