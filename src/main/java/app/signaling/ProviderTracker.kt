/*
 * Sends a handshake call with the attendee token and reads polling data (URL, token, interval)
 * from its JSON body. It then polls that URL until a response reports the session ready. start
 * suspends through both phases and returns success when the session is ready. It returns failure
 * when the handshake yields no polling data, when polling ends otherwise, or when the shutdown
 * action runs. stop aborts the agent that start stores in pendingPing and cancels the scope
 * running the poll flow.
 */
package app.signaling

import app.rtc.wiring.CallResponseCallback
import app.rtc.wiring.TrackingType
import app.rtc.wiring.isSessionReady
import app.rtc.wiring.parseJsonBody
import app.rtc.wiring.parseTrackingResponse
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.takeWhile
import logging3.Logger
import okhttp3.Response
import polling.CoroutineIPollingAgent
import polling.PollingAgent
import session3.MultipartCallFactory
import telehealth.comm.PatientJoinData

class ProviderTracker(
    private val networkManager: MultipartCallFactory,
    private val handshakeUrl: String,
    private val patientJoinData: PatientJoinData,
    private val isShuttingDown: () -> Boolean,
    private val logger: Logger,
    dispatcher: CoroutineDispatcher
) : HeartbeatSource {

    /**
     * The poll flow is launched in this scope, not in the caller's coroutine, so stop can end it
     * by cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Null until start reaches the polling phase, so a stop before then has no agent to abort.
     */
    private var pendingPing: PollingAgent<Response>? = null

    override suspend fun start(): Result<Unit> {
        logger.debug("ProviderTracker: waitForProvider() called")
        // The callback bridges the enqueued call to the continuation, and it is also registered
        // for cancellation, so cancelling start during the handshake reaches it.
        val handshakeResponse = withContext(Dispatchers.IO) {
            val params = mapOf("token" to patientJoinData.attendeeToken)
            val call = networkManager.createCall(handshakeUrl, params)
            suspendCancellableCoroutine<Response> { cont ->
                val callback = CallResponseCallback(call, cont)
                call.enqueue(callback)
                cont.invokeOnCancellation(callback)
            }
        }
        val handshakeBody = handshakeResponse.parseJsonBody()
        if (handshakeBody != null) logger.debug("Provider waiting handshake response body: $handshakeBody")

        // A null body or missing tracking data ends start with IllegalArgumentException, and no
        // polling starts.
        val pingData = handshakeBody?.parseTrackingResponse(TrackingType.PROVIDER)
            ?: return Result.failure(IllegalArgumentException())

        return suspendCancellableCoroutine<Result<Unit>> { cont ->
            val agent = CoroutineIPollingAgent(
                action = {
                    val params = mapOf("token" to pingData.token)
                    val call = networkManager.createCall(pingData.url, params)
                    suspendCancellableCoroutine<Response> { c ->
                        val callback = CallResponseCallback(call, c)
                        call.enqueue(callback)
                        c.invokeOnCancellation(callback)
                    }
                },
                isShuttingDown = { isShuttingDown() },
                onShutdownAction = {
                    cont.resume(Result.failure(Throwable()))
                    patientJoinData.onPollingShutdownAction()
                },
                logger = logger
            )
            // Kept so stop can abort this agent.
            pendingPing = agent
            val pingFlow = agent.poll(
                pingData.interval,
                patientJoinData.shutdownTimeout,
                patientJoinData.globalTimeout
            ).map {
                // A null body also ends polling through the takeWhile below, which counts as
                // failure.
                val body = it.parseJsonBody()
                if (body != null) logger.debug("Provider waiting response body: $body")
                body
            }
            // Keep polling while the provider session is not ready; report success once it is, and
            // failure when polling ends otherwise (an error answer, a failed call, the timeout).
            var ready = false
            // Each non-null body stores its readiness in ready. For example, a ready body sets
            // ready to true and stops the flow with a null cause, so onCompletion resumes with
            // success. A null body leaves ready false and yields IllegalStateException. The
            // isCompleted check skips resuming when the shutdown action already did, and catch
            // keeps the flow's exception from failing the launched job.
            pingFlow.takeWhile { it != null && !it.isSessionReady().also { r -> ready = r } }
                .onCompletion { cause ->
                    if (!cont.isCompleted) cont.resume(if (ready) Result.success(Unit) else Result.failure(cause ?: IllegalStateException()))
                }
                .catch { }
                .flowOn(Dispatchers.IO)
                .launchIn(scope)
        }
    }

    override fun stop() {
        logger.debug("ProviderTracker: stop() called")
        pendingPing?.abort()
        // Cancelling the scope's context also cancels any enqueued poll call through its
        // cancellation handler.
        scope.coroutineContext.cancel()
    }

}
