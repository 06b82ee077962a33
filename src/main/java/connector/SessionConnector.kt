/*
 * Drives one attempt to join a video session. Start creates a call adapter for the session's video
 * provider, attaches a one-shot listener and connects with the data from ConnectData. The first
 * connection callback moves the state to FINISHED or FAILED, informs the ConnectorOwner and
 * reports a Result to the registered callback, and abort can cut the attempt short. The state
 * field gates these paths, so each instance launches at most once.
 */
package connector

import call.CallController
import call.CallListener
import logging3.Logger
import session.SessionOwner
import connector2.Connector
import connector2.ConnectorCallback
import connector2.ConnectorHolder
import connector2.ConnectorOwner
import session.SessionLeaver
import session2.ConnectData
import app.video.session.CallAdapterFactory
import app.rtc.wiring.connectingResult
import app.rtc.wiring.disconnectedResult
import app.rtc.wiring.errorResult
import app.rtc.wiring.timeoutResult

class SessionConnector
internal constructor(
        private val adapterFactory: CallAdapterFactory,
        private val connectorOwner: ConnectorOwner,
        private val sessionOwner: SessionOwner,
        private val connectData: ConnectData,
        private val logger: Logger,
        private var connectorHolder: ConnectorHolder?
) : Connector {

    // Goes from IDLE to RUNNING in launch, then to FINISHED, FAILED or ABORTED; abort can also
    // move it straight from IDLE.
    private var state: ConnectorState = ConnectorState.IDLE

    private var listener: ConnectorCallback? = null

    private var connection: CallController? = null

    private fun connect(controller: CallController) {
        logger.debug("Connecting to session.")
        controller.connect(
                connectData.sessionPayload,
                connectData.connectCallProperties,
                connectData.participantName
        )
    }

    private fun onFailed() {
        state = ConnectorState.FAILED
        connectorOwner.onConnectorFinished(this)
        listener?.onResult(disconnectedResult(this))
    }

    // The owner learns the connector finished before the session is established, and the listener
    // receives the same SessionLeaver the owner was given.
    private fun onConnected(controller: CallController) {
        val sessionLeaver = SessionLeaver(sessionOwner, logger, controller)
        state = ConnectorState.FINISHED
        connectorOwner.onConnectorFinished(this)
        connectorOwner.onSessionEstablished(sessionLeaver)
        listener?.onResult(Result.success(sessionLeaver))
    }

    private fun launch(factory: CallAdapterFactory) {
        logger.debug("Launching Connector.")
        state = ConnectorState.RUNNING
        val controller = factory.createCallAdapter(connectData.sessionPayload.authData.videoProvider)
        connection = controller
        connectorHolder?.onError(controller)
        // The listener is attached before connect so that a callback raised during connect is not
        // lost.
        controller.setCallListener(createCallback(controller))
        connect(controller)
    }

    private fun createCallback(controller: CallController): CallListener {
        return object : CallListener {
            override fun onConnectionFailed(exception: Exception) {
                logger.debug("Failed to establish connection.")
                // Each callback detaches itself first, so only the first of success or failure is
                // acted on.
                clearListener()
                this@SessionConnector.onFailed()
            }

            override fun onConnected() {
                logger.debug("Connection established.")
                clearListener()
                this@SessionConnector.onConnected(controller)
            }

            private fun clearListener() {
                controller.setCallListener(null)
            }
        }
    }

    override fun start(): Result<Unit> {
        // Any state other than IDLE returns the result built for that state without launching, so
        // a second start never reconnects.
        return when (state) {
            ConnectorState.IDLE -> {
                launch(adapterFactory)
                Result.success(Unit)
            }
            ConnectorState.RUNNING -> timeoutResult(this)
            ConnectorState.FINISHED -> errorResult(this)
            ConnectorState.ABORTED -> connectingResult(this)
            ConnectorState.FAILED -> disconnectedResult(this)
        }
    }

    override fun addListener(listener: ConnectorCallback?) {
        this.listener = listener
    }

    fun getListener(): ConnectorCallback? = listener

    fun getConnectorHolder(): ConnectorHolder? = connectorHolder

    override fun abort() {
        // Completed or failed attempts are left alone. Any other state, including IDLE and an
        // earlier abort, is aborted and reported again.
        if (state == ConnectorState.FINISHED || state == ConnectorState.FAILED) return
        logger.debug("Aborting connector.")
        state = ConnectorState.ABORTED
        // The listener is removed before disconnecting so that no later callback can move the
        // state to FINISHED or FAILED.
        connection?.setCallListener(null)
        connection?.disconnect()
        listener?.onResult(connectingResult(this))
        connectorOwner.onConnectorFinished(this)
        logger.debug("Aborting connection finished.")
    }
}
