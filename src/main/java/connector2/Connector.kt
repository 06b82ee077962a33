package connector2

/**
 * Controls the connection between the local and remote parties.
 */
interface Connector {
    /**
     * Initiate the connection between the local and remote parties.
     */
    fun start(): Result<Unit>

    /**
     * Stop the connection attempt.
     */
    fun abort()

    /**
     * Add a callback function to fire when the connection result is available.
     */
    fun addListener(callback: ConnectorCallback?)

    /**
     * Thrown when the attempt was made to start an already-started connection.
     */
    class ConnectorAlreadyRunningException :
        IllegalStateException("Connector already running.")

    /**
     * Thrown when the connection finished already.
     */
    class ConnectorFinishedException :
        IllegalStateException("Connector has finished.")

    /**
     * Thrown when the connection terminated early.
     */
    class ConnectorAbortedException :
        IllegalStateException("Connector has been aborted.")

    /**
     * Thrown when the connection failed.
     */
    class ConnectorFailedException :
        IllegalStateException("Connector has failed.")
}
