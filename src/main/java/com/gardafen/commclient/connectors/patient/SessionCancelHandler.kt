package com.gardafen.commclient.connectors.patient

import call.CallController

/**
 * Cancellation handler of [CancellableContinuation] continuation
 * from [PatientJoinConnector.joinRtcSession] method
 */
internal class SessionCancelHandler(
    private val callController: CallController,
) : Function1<Throwable?, Unit> {
    /**
     * Runs on any cancellation of the join wait, whatever the cause, and ends the call on this
     * adapter.
     */
    override fun invoke(p1: Throwable?) {
        callController.disconnect()
    }
}
