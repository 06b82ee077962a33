package app.rtc.wiring

import com.gardafen.commclient.connectors.patient.PatientJoinConnector
import app.flow.FlowController
import app.flow.HandlerFactory
import logging3.Logger
import app.video.session.CallAdapterFactory
import connector.SessionConnector
import connector2.Connector
import connector2.ConnectorHolder
import connector2.ConnectorOwner
import kotlinx.coroutines.CoroutineDispatcher
import session.SessionOwner
import session2.ConnectData
import session3.ConnectorFactory as ConnectorProvider
import telehealth.comm.PatientJoinData

/**
 * Creates the connectors used for RTC sessions and patient join sessions.
 */
class ConnectorFactory(
    private val callAdapterFactory: CallAdapterFactory,
    private val signalingFactory: HandlerFactory,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : ConnectorProvider {

    /**
     * Creates a new instance of [Connector] for use in starting the video session.
     *
     * @param connectorOwner       listener for connector events
     * @param onRtcSessionAvailableListener notified when the RTC session becomes available
     * @return the connector
     */
    override fun createConnector(
        connectData: ConnectData,
        connectorOwner: ConnectorOwner,
        sessionOwner: SessionOwner,
        onRtcSessionAvailableListener: ConnectorHolder
    ): Connector {
        // A fresh SessionConnector is built on every call, so no connector state is shared between
        // video sessions.
        logger.debug("Creating new instance of SimpleConnector")
        // The same listener is passed as both the session-available holder and the connector's
        // last argument; callers must supply a holder that outlives connect.
        return SessionConnector(
            callAdapterFactory,
            connectorOwner,
            sessionOwner,
            connectData,
            logger,
            onRtcSessionAvailableListener
        )
    }

    /**
     * Creates a new instance of [PatientJoinConnector].
     *
     * @param patientJoinData      for patient session
     * @param sessionOwner          listener for connector events
     * @param connectorOwner listener for state events
     *
     * @return newly created Flow Controller
     */
    override fun createPatientSession(
        patientJoinData: PatientJoinData,
        sessionOwner: SessionOwner,
        connectorOwner: ConnectorOwner
    ): FlowController {
        // Each patient join gets its own connector, and the shared dispatcher runs its coroutine
        // work.
        logger.debug("Creating new instance of PatientJoinConnector.")
        // The signaling factory is handed over here, so the heartbeat and provider trackers are
        // built inside the join connector, not by this factory.
        return PatientJoinConnector(
            dispatcher,
            patientJoinData,
            callAdapterFactory,
            signalingFactory,
            connectorOwner,
            sessionOwner,
            logger
        )
    }
}
