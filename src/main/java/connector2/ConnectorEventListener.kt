/*
 * Single-method listener that receives a SessionLeaveHandler as its connector event.
 */
package connector2

import session.SessionLeaveHandler

fun interface ConnectorEventListener {
    fun onConnectorEvent(event: SessionLeaveHandler)
}
