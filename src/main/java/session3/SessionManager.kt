/*
 * Keeps at most one active session and one active connector, refusing any new join while either
 * exists. A start call asks ConnectorFactory for the object, passing itself as both owners, and
 * records the result as activeConnector. The created objects report back through
 * onSessionEstablished, onConnectorFinished and onSessionTerminated, which set or clear the two
 * fields. shutdown leaves the session, aborts the connector and clears both.
 */
package session3

import logging3.Logger
import session2.ConnectData
import telehealth.comm.PatientJoinData
import app.flow.FlowController
import connector2.Connector
import connector2.ConnectorHolder
import connector2.ConnectorOwner
import session.SessionLeaveHandler
import session.SessionOwner

class SessionManager(
    private val connectorFactory: ConnectorFactory,
    private val logger: Logger
) : SessionController, ConnectorOwner, SessionOwner {

    /**
     * Set only by onSessionEstablished, and cleared by onSessionTerminated or shutdown.
     */
    override var activeSession: SessionLeaveHandler? = null
        private set

    var activeConnector: Connector? = null
        private set

    override fun startPatientJoin(patientJoinData: PatientJoinData): Result<FlowController> {
        logger.debug("Starting Patient join.")
        // The session check runs first, so when both exist the failure comes from
        // rejectSessionStart. Both paths fail with IllegalStateException and differ only in their
        // debug log.
        return if (hasSession()) {
            rejectSessionStart()
        } else if (hasConnector()) {
            rejectConnectorStart()
        } else {
            // The returned FlowController is stored as activeConnector, so it is also a Connector.
            createPatientSession(patientJoinData).also { connector ->
                activeConnector = connector
            }.let {
                Result.success(it)
            }
        }
    }

    override fun startJoin(
        connectData: ConnectData,
        onRtcSessionAvailableListener: ConnectorHolder
    ): Result<Connector> {
        logger.debug("Starting simple join.")
        return if (hasSession()) {
            rejectSessionStart()
        } else if (hasConnector()) {
            rejectConnectorStart()
        } else {
            createConnector(connectData, onRtcSessionAvailableListener).also { connector ->
                activeConnector = connector
            }.let {
                Result.success(it)
            }
        }
    }

    /**
     * Replaces any earlier session without leaving it.
     */
    override fun onSessionEstablished(session: SessionLeaveHandler) {
        logger.debug("Session established.")
        this.activeSession = session
    }

    /**
     * The equality check ignores reports from connectors that are no longer active, such as one
     * replaced after shutdown and a newer start.
     */
    override fun onConnectorFinished(connector: Connector) {
        logger.debug("Connector is finished.")
        if (activeConnector == connector) {
            activeConnector = null
        }
    }

    override fun onSessionTerminated(session: SessionLeaveHandler) {
        logger.debug("Session terminated.")
        if (activeSession == session) {
            activeSession = null
        }
    }

    /**
     * leave and abort run before the fields are nulled. If they call back synchronously, the
     * equality checks still match, and both fields end up null either way.
     */
    override fun shutdown() {
        logger.debug("SessionManager shutting down")
        activeSession?.leave()
        activeConnector?.abort()
        activeSession = null
        activeConnector = null
    }

    /**
     * Generic so the same failure fits both Result<FlowController> and Result<Connector>.
     */
    private fun <T> rejectConnectorStart(): Result<T> {
        logger.debug("Trying to start connector while another one is in active.")
        return Result.failure(IllegalStateException())
    }

    private fun <T> rejectSessionStart(): Result<T> {
        logger.debug("Trying to start session while another one is in active.")
        return Result.failure(IllegalStateException())
    }

    private fun createPatientSession(
        patientJoinData: PatientJoinData
    ): FlowController {
        return connectorFactory.createPatientSession(
            patientJoinData,
            sessionOwner = this,
            connectorOwner = this
        )
    }

    private fun createConnector(
        connectData: ConnectData,
        listener: ConnectorHolder
    ): Connector {
        return connectorFactory.createConnector(
            connectData,
            connectorOwner = this,
            sessionOwner = this,
            listener = listener
        )
    }

    private fun hasConnector(): Boolean {
        return activeConnector != null
    }

    private fun hasSession(): Boolean {
        return activeSession != null
    }
}
