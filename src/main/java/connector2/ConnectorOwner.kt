package connector2

import session.SessionLeaveHandler

/**
 * The owner of the connector.
 */
interface ConnectorOwner {
    /**
     * Notify the owner when the connection to the remote party succeeds.
     */
    fun onSessionEstablished(handler: SessionLeaveHandler)

    /**
     * The connector has finished, failed or been aborted.
     */
    fun onConnectorFinished(connector: Connector)
}
