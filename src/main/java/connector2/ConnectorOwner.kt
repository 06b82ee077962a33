package connector2

import session.SessionLeaveHandler

/**
 * The owner of the connector.
 */
internal interface ConnectorOwner {
    /**
     * Notify the owner when the connection to the remote party succeeds.
     */
    fun onConnect(handler: SessionLeaveHandler)

    /**
     * The connector has changed.
     */
    fun onConnectorSwitch(connector: Connector)
}
