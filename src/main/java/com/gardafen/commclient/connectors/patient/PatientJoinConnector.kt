package com.gardafen.commclient.connectors.patient

import androidx.lifecycle.LifecycleOwner
import call.CallController
import call.CallListener
import comm.CommSession
import comm.DefaultCommSession
import connector.AdapterListener
import connector2.ConnectorCallback
import connector2.ConnectorHolder
import connector2.ConnectorOwner
import app.flow.FlowController
import app.flow.HandlerFactory
import app.flow.HeartbeatListener
import app.flow.RequestState
import logging3.Logger
import app.rtc.wiring.connectingResult
import app.rtc.wiring.disconnectedResult
import app.rtc.wiring.errorResult
import app.rtc.wiring.timeoutResult
import session.SessionOwner
import app.signaling.HeartbeatSource
import app.signaling.SignalingTracker
import app.video.session.CallAdapterFactory
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import session2.ConnectData
import session2.SessionPayload
import session3.MultipartCallFactory
import telehealth.comm.PatientJoinData

/**
 * Describes [FlowController] implementing patient join strategy.
 * This [FlowController] requires a [PatientJoinData], constructor parameter,
 * which should be provided by the caller.
 * This class manages [CommSession] internally.
 */
class PatientJoinConnector (
    private val dispatcher: CoroutineDispatcher,
    private val patientJoinData: PatientJoinData,
    private val adapterFactory: CallAdapterFactory,
    private val signalingFactory: HandlerFactory,
    internal val connectorOwner: ConnectorOwner,
    private val sessionOwner: SessionOwner,
    internal val logger: Logger,
) : FlowController {
    /**
     * Default operation state at the moment is IDLE
     */
    internal var state = RequestState.IDLE
    /**
     * Set only by start; while null, ensureJobActive checks nothing.
     */
    private var job: Job? = null

    /**
     * One factory instance is shared by the provider tracker and the later heartbeat tracker, so
     * both handlers are built from the same source.
     */
    private val heartbeatTracker = MultipartCallFactory()
    private var providerTracker: HeartbeatSource? = null

    private var connectDataCallback: ((ConnectData) -> Unit)? = null
    /**
     * Holds the last session built by createCommSession; it is replaced, not merged, on each call.
     */
    private var commSession: CommSession? = null

    var sessionHandle: ConnectorHolder? = null
        private set
    var adapterListener: AdapterListener? = null
        private set
    var commListener: ConnectorCallback? = null
        private set
    var heartbeatListener: HeartbeatListener? = null
        private set

    /**
     * [CoroutineScope] consisting of the dispatcher passed in the constructor and
     * the [ConnectorExceptionHandler].
     */
    private val exceptionHandler =
        ConnectorExceptionHandler(CoroutineExceptionHandler, connector = this)
    /**
     * Every coroutine here runs under exceptionHandler, so any exception thrown inside
     * launchConnector or joinSession ends in the FAILED state rather than escaping to the caller.
     */
    private val scope = CoroutineScope(dispatcher + exceptionHandler)

    /**
     * Whether the lifecycle owner is currently paused.
     */
    private var paused = false

    /**
     * [Deferred] value of the [ConnectData] async operation, which should wait for the
     * [ConnectData] callback delivered by the [connectDataCallback] upon successful process
     * of establishing session ready to [CallController.connect].
     */
    private val joinWaiter: Deferred<ConnectData> = launchJoinWaiter()

    /**
     * Starts the [FlowController] lifecycle when the current [state] is [RequestState.IDLE].
     * Launches the [job] on the [scope]; otherwise returns the result matching the current [state].
     */
    override fun start(): Result<Unit> {
        // A second call never relaunches the connector; each non-IDLE state maps to a fixed
        // failure result instead of success.
        return when (state) {
            RequestState.IDLE -> {
                logger.debug("Launching connector.")
                job = launchConnector()
                Result.success(Unit)
            }
            RequestState.RUNNING -> {
                timeoutResult(this)
            }
            RequestState.FINISHED -> {
                errorResult(this)
            }
            RequestState.ABORTED -> {
                connectingResult(this)
            }
            RequestState.FAILED -> {
                disconnectedResult(this)
            }
        }
    }

    /**
     * The paused flag is read lazily by both trackers through the lambda passed at creation, so a
     * change here is seen by trackers already running.
     */
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        paused = true
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        paused = false
    }

    /**
     * Order matters: state is set to ABORTED before cancelling, so later ensureJobActive checks
     * and a repeat start see the aborted state.
     */
    override fun abort() {
        logger.debug("Aborting connector.")
        state = RequestState.ABORTED
        providerTracker?.stop()
        job?.cancel()
        // Cancelling the whole scope also cancels joinWaiter, which runs its
        // JoinWaiterCancelHandler, and any pending RTC join, which disconnects the adapter.
        scope.coroutineContext.cancel()
        connectorOwner.onConnectorFinished(connector = this)
        // Listeners receive connectingResult on abort, the same result start returns once the
        // state is ABORTED.
        commListener?.onResult(connectingResult(this))
        logger.debug("Aborting connection finished.")
    }

    /**
     * Launches the async [Job] responsible for the whole control of the joining process.
     * In case of successful outcome triggers the next step of connection - joinSession.
     * Otherwise trigger exception.
     * @return [Job] responsible for the coroutine scope launched within.
     */
    private fun launchConnector(): Job {
        /**
         * Changes the current state to RUNNING.
         */
        state = RequestState.RUNNING

        // Runs the provider phase and then joinSession in this one coroutine, so cancelling job
        // stops both phases.
        return scope.launch {
            val tracker = createProviderTracker()
            val trackerResult = tracker.start()

            // The tracker is stopped before checking the job and acting on the result, so it stops
            // on both success and failure.
            tracker.stop()

            // Skips the success path if abort ran while the tracker was still running.
            ensureJobActive()
            with(trackerResult) {
                onSuccess {
                    logger.debug("Provider arrived successfully.")
                    heartbeatListener?.onProviderArrived()
                    joinSession()
                }
                // A tracker failure is rethrown so the scope's exception handler marks the
                // connector FAILED.
                onFailure { throwUnchecked(it) }
            }
        }
    }

    /**
     * Launches an async job responsible for waiting for results from the [connectDataCallback].
     * The scope of this returned job is the same as the connector's one.
     * @return [Deferred] with job object represented by the [ConnectData] data type.
     */
    private fun launchJoinWaiter(): Deferred<ConnectData> {
        // Started eagerly at construction, before start is called, so the callback is in place
        // ahead of any join.
        return scope.async {
            suspendCancellableCoroutine<ConnectData> { cont ->
                cont.invokeOnCancellation(JoinWaiterCancelHandler(connector = this@PatientJoinConnector))

                // This scope is the async coroutine's own scope, so the listener fails once the
                // waiter is cancelled.
                connectDataCallback = ConnectDataListener(
                    scope = this,
                    continuation = cont
                )
            }
        }
    }

    /**
     * Awaits the [ConnectData] delivered to the [joinWaiter].
     * @return [ConnectData]
     */
    private suspend fun obtainConnectData(): ConnectData {
        val connectData = joinWaiter.await()
        logger.debug("JoinSession data arrived.")
        return connectData
    }

    /**
     * Creates the [CommSession], waits for the [ConnectData] and joins the RTC session with them.
     */
    private suspend fun joinSession() {
        val session = createCommSession()
        notifyListenerOfSession(session)

        // Suspends until connectDataCallback is invoked; a session may already be reported to
        // adapterListener while no data has arrived.
        val connectData = obtainConnectData()

        // Checked after every suspension so an abort during the wait stops the join before work
        // with side effects.
        ensureJobActive()
        val result = joinRtcSession(connectData, session)

        ensureJobActive()
        handleJoinResult(result, session)
    }

    /**
     * Handles the [result] from the [joinRtcSession].
     * On success:
     * - sets the [state] to [RequestState.FINISHED]
     * - creates [SignalingTracker]: [createHeartbeatTracker]
     * - transfers created [SignalingTracker] to the [CommSession.setHeartbeatTracker] in the [session]
     * - notifies the [ConnectorOwner.onSessionEstablished] about joined [session]
     * - notifies the [ConnectorOwner.onConnectorFinished] that the process of connecting is finished.
     * - outcome notification [Result.success] with the [session] is sent to the [commListener].
     * On failure:
     * - throws the exception.
     * @param result - one of the result: success or failure
     * @param session - current [CommSession]
     */
    private fun handleJoinResult(result: Result<CallController>, session: CommSession) {
        if (result.isSuccess) {
            state = RequestState.FINISHED
            logger.debug("Connected to RTC Session.")

            // The heartbeat tracker is created only after a successful join, while the provider
            // tracker runs only before it.
            val signalingTracker = createHeartbeatTracker()
            logger.debug("Transferring heartbeatTracker to commSession.")
            session.setHeartbeatTracker(signalingTracker)

            connectorOwner.onSessionEstablished(session)
            // The connector is released before the listener is notified, matching the order used
            // in abort.
            connectorOwner.onConnectorFinished(this)

            commListener?.onResult(Result.success(session))
        }
        // Failure is rethrown and ends in ConnectorExceptionHandler, which reports
        // disconnectedResult.
        result.onFailure { throwUnchecked(it) }
    }

    /**
     * Joins current RTC Session based on the passed [ConnectData] and [CommSession] results
     * @param connectData - [ConnectData] object,
     * @param session - [CommSession] object
     * @return [Result] of the join session holding the connected [CallController]
     */
    private suspend fun joinRtcSession(connectData: ConnectData, session: CommSession): Result<CallController> {
        ensureJobActive()
        logger.debug("Joining RTC Session.")
        val adapter = createAdapter(connectData.sessionPayload)
        // The adapter is attached to the session before connecting, so the session holds it even
        // if connectCall later fails.
        session.setAdapter(adapter)
        sessionHandle?.onError(adapter)

        // If the coroutine is cancelled while waiting, SessionCancelHandler disconnects this
        // adapter.
        return suspendCancellableCoroutine<Result<CallController>> { cont ->
            cont.invokeOnCancellation(SessionCancelHandler(callController = adapter))

            // The listener is set before connectCall so an early callback is not lost.
            adapter.setCallListener(createAdapterListener(cont, adapter))
            connectAdapter(adapter, connectData)
        }
    }

    /**
     * Calls [CallController.connect] on the [adapter] with the data from [connectData].
     */
    private fun connectAdapter(adapter: CallController, connectData: ConnectData) {
        logger.debug("Calling connectCall on adapter.")
        adapter.connect(
            sessionPayload = connectData.sessionPayload,
            connectCallProperties = connectData.connectCallProperties,
            participantName = connectData.participantName
        )
    }

    /**
     * Creates a new [DefaultCommSession] and stores it in [commSession].
     * @return [commSession] of [CommSession] type
     */
    private fun createCommSession(): CommSession {
        logger.debug("Creating CommSession (without adapter).")
        return DefaultCommSession(
            sessionOwner = sessionOwner,
            logger = logger,
            dispatcher = dispatcher
        ).also { commSession = it }
    }

    /**
     * Creates instance of [SignalingTracker]
     * using [signalingFactory.createPrimaryHandler].
     * @return [SignalingTracker]
     */
    private fun createHeartbeatTracker(): SignalingTracker {
        logger.debug("Creating heartbeatTracker.")
        return signalingFactory.createPrimaryHandler(
            factory = heartbeatTracker,
            joinData = patientJoinData,
            isResuming = { paused }
        )
    }

    /**
     * Creates instance of [HeartbeatSource]
     * using [signalingFactory.createSecondaryHandler].
     * @return [HeartbeatSource]
     */
    private fun createProviderTracker() =
        signalingFactory.createSecondaryHandler(
            factory = heartbeatTracker,
            joinData = patientJoinData,
            isResuming = { paused }
        ).also { providerTracker = it }

    /**
     * Creates new [CallController] object by calling [CallAdapterFactory.create]
     * @param payload - [SessionPayload] holding the auth data for the adapter
     * @return [CallController] object.
     */
    private fun createAdapter(payload: SessionPayload): CallController =
        adapterFactory.createCallAdapter(payload.authData.videoProvider)

    /**
     * Creates the [CallListener] resuming [cont] with the connection outcome.
     * @param cont - [CancellableContinuation] of [Result] type wrapping [CallController]
     * @param adapter - [CallController] object
     * @return anonymous object instance of [CallListener]
     */
    private fun createAdapterListener(cont: CancellableContinuation<Result<CallController>>, adapter: CallController): CallListener =
        object : CallListener {
            override fun onConnectionFailed(exception: Exception) {
                logger.error("Adapter failed to connect.")
                // Returns without resuming if the job is no longer active, so the continuation is
                // never resumed after an abort.
                if (job?.isActive == false) return
                // A failed connection resumes with a failure Result instead of throwing, so
                // handleJoinResult rethrows it inside the connector coroutine.
                cont.resume(disconnectedResult(connector = this@PatientJoinConnector))
            }

            override fun onConnected() {
                logger.debug("Adapter V/A connected.")
                if (job?.isActive == false) return
                cont.resume(Result.success(adapter))
            }
        }

    /**
     * Invokes the current [adapterListener] when set.
     */
    private fun notifyListenerOfSession(commSession: CommSession) {
        adapterListener?.onSessionCreated(commSession)
    }

    /**
     * Throws when the current [job] ([launchConnector]) is no longer active.
     */
    private fun ensureJobActive() {
        // Throws CancellationException when job is cancelled; does nothing while job is null.
        job?.ensureActive()
    }

    /**
     * Throws exception passed in the parameter [exception]
     */
    private fun throwUnchecked(exception: Throwable) {
        // Lets a Result failure be thrown from inside the onFailure lambda.
        throw exception
    }

    /**
     * Sets new value of the [heartbeatListener] property basing on the passed [listener] parameter.
     */
    override fun setListener(listener: HeartbeatListener?) {
        heartbeatListener = listener
    }

    /**
     * Sets new value of the [commListener] property basing on the passed [listener] parameter.
     */
    override fun addListener(listener: ConnectorCallback?) {
        commListener = listener
    }
}
