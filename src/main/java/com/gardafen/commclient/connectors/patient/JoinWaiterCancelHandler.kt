package com.gardafen.commclient.connectors.patient

/**
 * Cancellation handler of the join waiter of [PatientJoinConnector]: runs when the wait for the
 * connect data ends without data (abort or failure of the connector) and logs why.
 */
internal class JoinWaiterCancelHandler(
    private val connector: PatientJoinConnector,
) : Function1<Throwable?, Unit> {

    override fun invoke(p1: Throwable?) {
        // A null cause still logs, and the message part reads "null".
        connector.logger.debug("Join waiter cancelled in state ${connector.state}: ${p1?.message}")
    }
}
