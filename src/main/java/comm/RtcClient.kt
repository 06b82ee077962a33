package comm

import session3.SessionController

/**
 * Entry point for managing call sessions.
 *
 * Obtain an instance of this interface via [RtcClientFactory.create]. The default implementation
 * is [RtcClientFactory].
 */
interface RtcClient {

    /**
     * Provides access to the underlying session controller.
     */
    val connections: SessionController

    /**
     * Shuts the client and its session controller down.
     */
    fun shutdown()
}
