/*
 * Turns an uncaught exception from the connector's coroutine scope into a failure: it logs the
 * message, sets the connector's state to FAILED, tells the owner the connector is finished, and
 * sends a disconnected result to the registered callback, if one is set.
 */
package com.gardafen.commclient.connectors.patient

import app.flow.RequestState
import app.rtc.wiring.disconnectedResult
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Marks the [connector] as failed and notifies its listeners when a coroutine of its scope throws.
 */
internal class ConnectorExceptionHandler(
    key: CoroutineContext.Key<*>,
    private val connector: PatientJoinConnector,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {


    override fun handleException(context: CoroutineContext, exception: Throwable) {
        with(connector) {
            // Inside with, javaClass resolves to the connector, so the log names the connector's
            // class rather than this handler.
            logger.error(javaClass.simpleName + " failed with exception: " + exception.message)
            state = RequestState.FAILED
            connectorOwner.onConnectorFinished(connector)
            connector.commListener?.onResult(disconnectedResult(connector))
        }
    }

}
