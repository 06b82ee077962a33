package app.rtc.wiring

import app.flow.HandlerFactory
import logging3.Logger
import app.signaling.HeartbeatSource
import app.signaling.HeartbeatTracker
import app.signaling.ProviderTracker
import app.signaling.SignalingTracker
import kotlinx.coroutines.CoroutineDispatcher
import session3.MultipartCallFactory
import telehealth.comm.CommClientConfig
import telehealth.comm.PatientJoinData

/**
 * Implementation of [HandlerFactory].
 *
 * This class provides methods for creating handler instances for different ping states. It
 * encapsulates the logic for instantiating handlers with the required dependencies.
 */
class SessionConnectorFactory(
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
    private val commClientConfig: CommClientConfig
) : HandlerFactory {

    /**
     * Creates and returns a main ping handler.
     *
     * @param networkManager The network manager.
     * @param patientJoinData The patient session data.
     * @param onShutdown A lambda function to check if the session is shutting down.
     *
     * @return Heartbeat pinger.
     */
    override fun createPrimaryHandler(
        networkManager: MultipartCallFactory,
        patientJoinData: PatientJoinData,
        onShutdown: () -> Boolean
    ): SignalingTracker {
        // The primary handler polls the heartbeat handshake URL from config; the onShutdown check
        // is passed through so the tracker can stop polling once the session is shutting down.
        return HeartbeatTracker(
            networkManager,
            commClientConfig.heartbeatHandshakeUrl,
            patientJoinData,
            onShutdown,
            logger,
            dispatcher
        )
    }

    /**
     * Creates and returns a secondary ping handler.
     *
     * @param networkManager The network manager.
     * @param patientJoinData The patient session data.
     * @param onShutdown A lambda function to check if the session is shutting down.
     *
     * @return Provider pinger.
     */
    override fun createSecondaryHandler(
        networkManager: MultipartCallFactory,
        patientJoinData: PatientJoinData,
        onShutdown: () -> Boolean
    ): HeartbeatSource {
        // The secondary handler uses the waiting handshake URL instead, and it is returned as a
        // HeartbeatSource rather than a SignalingTracker. Both handlers share the logger and
        // dispatcher given to this factory.
        return ProviderTracker(
            networkManager,
            commClientConfig.waitingHandshakeUrl,
            patientJoinData,
            onShutdown,
            logger,
            dispatcher
        )
    }
}
