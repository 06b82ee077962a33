package com.gardafen.commclient.connectors.patient

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import session2.ConnectData

/**
 * Callback stored as the connect data callback of [PatientJoinConnector].
 * Invoked when the [ConnectData] is delivered; resumes the waiting [continuation] with it.
 */
internal class ConnectDataListener(
    private val scope: CoroutineScope,
    private val continuation: CancellableContinuation<ConnectData>,
) : Function1<ConnectData, Unit> {

    /**
     * Checks that the [scope] passed as constructor argument is still active and
     * notifies the [continuation]'s resume with [connectData].
     *
     * @param connectData - delivered [ConnectData].
     */
    fun onConnectDataReady(connectData: ConnectData) {
        // Returns without resuming if the waiter was cancelled, so an aborted connector never
        // resumes with late data.
        if (!scope.isActive) return
        continuation.resume(connectData)
    }

    /**
     * Lets this object be stored where a (ConnectData) -> Unit is expected.
     */
    override fun invoke(p1: ConnectData) {
        onConnectDataReady(p1)
    }
}
