package comm

import android.content.Context
import app.di.AppModule
import app.video.session.DefaultCallAdapterFactory
import kotlinx.coroutines.Dispatchers
import logging3.Logger
import model.StatsListener
import session3.ConnectorFactory
import session3.SessionController
import session3.SessionManager
import telehealth.comm.CommClientConfig

/**
 * Default implementation of [RtcClient].
 *
 * [create] stores the shared instance in a `@Volatile` field and guards creation with a
 * `synchronized` block. Subsequent calls return the existing instance and ignore the parameters.
 */
class RtcClientFactory(
    connectorFactory: ConnectorFactory,
    private val logger: Logger
) : RtcClient {

    /**
     * Built once per client; [shutdown] shuts it down through this same reference.
     */
    override val connections: SessionController = SessionManager(connectorFactory, logger)

    /**
     * Clears [instance] when it is this client, so a later create call builds a new client.
     */
    override fun shutdown() {
        logger.debug("CommClient shutting down")
        synchronized(CommClientCompanion) {
            if (instance === this) instance = null
        }
        connections.shutdown()
    }

    companion object CommClientCompanion {
        /**
         * Volatile makes the instance written inside the lock visible to the unlocked first read
         * in create.
         */
        @Volatile
        private var instance: RtcClientFactory? = null

        /**
         * Returns the shared [RtcClient], creating it on the first call.
         *
         * @param context Activity or application [Context]. Its application context is used.
         * @param webRTCHttpCommunicationListener Optional listener; may be `null`.
         * @param logger Logger instance to use.
         * @param commClientConfig Configuration for the communication client.
         * @return The existing or newly created [RtcClient] instance
         */
        fun create(
            context: Context,
            webRTCHttpCommunicationListener: StatsListener? = null,
            logger: Logger = AppModule.createEngine().createLogger(),
            commClientConfig: CommClientConfig
        ): RtcClient {
            // Double-checked locking: the first read skips the lock once an instance exists.
            return instance ?: synchronized(this) {
                // The second read inside the lock stops two threads that both saw null from each
                // building a client.
                instance ?: RtcClientFactory(
                    app.rtc.wiring.ConnectorFactory(
                        DefaultCallAdapterFactory(
                            context.applicationContext,
                            logger,
                            webRTCHttpCommunicationListener
                        ),
                        app.rtc.wiring.SessionConnectorFactory(logger, Dispatchers.Main, commClientConfig),
                        logger,
                        Dispatchers.Main
                    ),
                    logger
                ).also { instance = it }
            }
        }
    }
}
