/*
 * Runs a heartbeat in two stages. First, one handshake request sent with the attendee token
 * returns tracking data: a url, a token and an interval. Then a polling agent requests that url at
 * that interval, and each response body is logged. Polling runs in a coroutine launched in this
 * class's own scope, so start returns once polling begins. stop aborts the agent and cancels that
 * scope.
 */
package app.signaling

import app.rtc.wiring.CallResponseCallback
import app.rtc.wiring.TrackingType
import app.rtc.wiring.parseJsonBody
import app.rtc.wiring.parseTrackingResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import logging3.Logger
import okhttp3.Call
import okhttp3.Response
import polling.CoroutineIPollingAgent
import polling.PollingAgent
import session3.MultipartCallFactory
import telehealth.comm.PatientJoinData

class HeartbeatTracker(
    private val networkManager: MultipartCallFactory,
    private val handshakeUrl: String,
    private val patientJoinData: PatientJoinData,
    private val isShuttingDown: () -> Boolean,
    private val logger: Logger,
    dispatcher: CoroutineDispatcher,
) : SignalingTracker {
    /**
     * Set only after a successful handshake; until then stop has no agent to abort.
     */
    private var pingCall: PollingAgent<Response>? = null
    /**
     * The SupervisorJob keeps one failed child from cancelling its siblings; after stop cancels
     * this context, nothing new launched here will run.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private var onMessage: ((ProviderState, String) -> Unit)? = null
    private var onError: ((Exception) -> Unit)? = null

    override suspend fun start() {
        logger.debug("HeartbeatTracker: start() called")

        // The call is enqueued and the coroutine suspends until the callback resumes it; the same
        // callback is also registered for cancellation of the waiting coroutine.
        val initialResponse: Response = withContext(Dispatchers.IO) {
            val call: Call = networkManager.createCall(handshakeUrl, mapOf("token" to patientJoinData.attendeeToken))
            suspendCancellableCoroutine<Response> { cont ->
                val callback = CallResponseCallback(call = call, continuation = cont)
                call.enqueue(callback)
                cont.invokeOnCancellation(callback)
            }
        }
        // If the body does not parse, or it holds no heartbeat tracking data, start returns
        // without polling.
        val trackingData = initialResponse.parseJsonBody()?.let { jsonBody ->
            logger.debug("Heartbeat handshake response body: $jsonBody")
            jsonBody.parseTrackingResponse(TrackingType.HEARTBEAT)
        } ?: return

        // Each poll makes a new call to the tracking url with the tracking token, following the
        // same enqueue-and-suspend pattern as the handshake.
        val pollingAgent: CoroutineIPollingAgent<Response> = CoroutineIPollingAgent(
            action = {
                val call: Call = networkManager.createCall(trackingData.url, mapOf("token" to trackingData.token))
                suspendCancellableCoroutine<Response> { cont ->
                    val callback = CallResponseCallback(call = call, continuation = cont)
                    call.enqueue(callback)
                    cont.invokeOnCancellation(callback)
                }
            },
            isShuttingDown = { isShuttingDown() },
            onShutdownAction = { patientJoinData.onPollingShutdownAction() },
            logger = logger,
        )
        pingCall = pollingAgent

        // Timeouts come from the join data; flowOn moves polling and body parsing onto IO, and
        // launchIn ties the collection to scope.
        pollingAgent.poll(
            pollDelay = trackingData.interval,
            shuttingDownTimeout = patientJoinData.shutdownTimeout,
            globalTimeout = patientJoinData.globalTimeout
        ).onEach { response ->
            response.parseJsonBody()?.let { jsonBody ->
                logger.debug("Heartbeat response body: $jsonBody")
            }
        }.flowOn(Dispatchers.IO).launchIn(scope)
    }

    override fun stop() {
        logger.debug("HeartbeatTracker: stop() called")
        pingCall?.abort()
        scope.coroutineContext.cancel()
    }

    override fun setOnMessage(onMessage: (ProviderState, String) -> Unit) {
        this.onMessage = onMessage
    }

    override fun setOnError(onError: (Exception) -> Unit) {
        this.onError = onError
    }
}
