/*
 * Turns OpenTok session, publisher and subscriber lifecycle events into log records for an
 * optional StatsListener. Every public method forwards one fixed status string to logEvent.
 * logEvent wraps it in a single-entry map under the log_status_cd key and hands it to the
 * listener. With a null listener every call does nothing. The class holds no other state, so
 * events can be logged in any order.
 */
package app.stats

import model.StatsListener
import java.util.HashMap

class VideoLogger(private val logListener: StatsListener?) {
    companion object {
        /**
         * This is the only key placed in every event map, and listeners read the status from it.
         */
        private const val LOG_STATUS_KEY = "log_status_cd"


        private const val PUBLISHER_ERROR = "PUBLISHER_ERROR"
        private const val PUBLISHER_STREAM_CREATED = "PUBLISHER_STREAM_CREATED"
        private const val PUBLISHER_STREAM_DESTROYED = "PUBLISHER_STREAM_DESTROYED"

        /**
         * Session constants carry a SESSION_ prefix in front of the event name. So
         * sessionConnected sends SESSION_SESSION_CONNECTED, while sessionError sends
         * SESSION_ERROR.
         */
        private const val SESSION_ARCHIVE_STARTED = "SESSION_ARCHIVE_STARTED"
        private const val SESSION_ARCHIVE_STOPPED = "SESSION_ARCHIVE_STOPPED"
        private const val SESSION_SESSION_CONNECTED = "SESSION_SESSION_CONNECTED"
        private const val SESSION_CONNECTION_CREATED = "SESSION_CONNECTION_CREATED"
        private const val SESSION_CONNECTION_DESTROYED = "SESSION_CONNECTION_DESTROYED"
        private const val SESSION_SESSION_DISCONNECTED = "SESSION_SESSION_DISCONNECTED"
        private const val SESSION_ERROR = "SESSION_ERROR"
        private const val SESSION_SESSION_RECONNECTED = "SESSION_SESSION_RECONNECTED"
        private const val SESSION_SESSION_RECONNECTING = "SESSION_SESSION_RECONNECTING"
        private const val SESSION_STREAM_CREATED = "SESSION_STREAM_CREATED"
        private const val SESSION_STREAM_DESTROYED = "SESSION_STREAM_DESTROYED"

        /**
         * Subscriber statuses use a single SUBSCRIBER_ prefix, unlike the doubled prefix on most
         * session statuses.
         */
        private const val SUBSCRIBER_CONNECTED = "SUBSCRIBER_CONNECTED"
        private const val SUBSCRIBER_DISCONNECTED = "SUBSCRIBER_DISCONNECTED"
        private const val SUBSCRIBER_ERROR = "SUBSCRIBER_ERROR"
        private const val SUBSCRIBER_RECONNECTED = "SUBSCRIBER_RECONNECTED"
        private const val SUBSCRIBER_VIDEO_DISABLE_WARNING = "SUBSCRIBER_VIDEO_DISABLE_WARNING"
        private const val SUBSCRIBER_VIDEO_DISABLE_WARNING_LIFTED = "SUBSCRIBER_VIDEO_DISABLE_WARNING_LIFTED"
        private const val SUBSCRIBER_VIDEO_DISABLED = "SUBSCRIBER_VIDEO_DISABLED"
        private const val SUBSCRIBER_VIDEO_ENABLED = "SUBSCRIBER_VIDEO_ENABLED"
    }

    /**
     * A new map is built on each call, so no map is shared between two events.
     */
    private fun logEvent(status: String) {
        val attribs = HashMap<String, String>()
        attribs[LOG_STATUS_KEY] = status
        logListener?.onLogEvent(attribs)
    }

    fun publisherError() {
        logEvent(PUBLISHER_ERROR)
    }

    fun publisherStreamCreated() {
        logEvent(PUBLISHER_STREAM_CREATED)
    }

    fun publisherStreamDestroyed() {
        logEvent(PUBLISHER_STREAM_DESTROYED)
    }

    fun sessionArchiveStarted() {
        logEvent(SESSION_ARCHIVE_STARTED)
    }

    fun sessionArchiveStopped() {
        logEvent(SESSION_ARCHIVE_STOPPED)
    }

    fun sessionConnected() {
        logEvent(SESSION_SESSION_CONNECTED)
    }

    fun sessionConnectionCreated() {
        logEvent(SESSION_CONNECTION_CREATED)
    }

    fun sessionConnectionDestroyed() {
        logEvent(SESSION_CONNECTION_DESTROYED)
    }

    fun sessionDisconnected() {
        logEvent(SESSION_SESSION_DISCONNECTED)
    }

    fun sessionError() {
        logEvent(SESSION_ERROR)
    }

    fun sessionReconnected() {
        logEvent(SESSION_SESSION_RECONNECTED)
    }

    fun sessionReconnecting() {
        logEvent(SESSION_SESSION_RECONNECTING)
    }

    fun sessionStreamCreated() {
        logEvent(SESSION_STREAM_CREATED)
    }

    fun sessionStreamDestroyed() {
        logEvent(SESSION_STREAM_DESTROYED)
    }

    fun subscriberConnected() {
        logEvent(SUBSCRIBER_CONNECTED)
    }

    fun subscriberDisconnected() {
        logEvent(SUBSCRIBER_DISCONNECTED)
    }

    fun subscriberError() {
        logEvent(SUBSCRIBER_ERROR)
    }

    fun subscriberReconnected() {
        logEvent(SUBSCRIBER_RECONNECTED)
    }

    /**
     * The warning and its lifted event form a pair, but the logger does not check that they
     * alternate.
     */
    fun subscriberVideoDisableWarning() {
        logEvent(SUBSCRIBER_VIDEO_DISABLE_WARNING)
    }

    fun subscriberVideoDisableWarningLifted() {
        logEvent(SUBSCRIBER_VIDEO_DISABLE_WARNING_LIFTED)
    }

    fun subscriberVideoDisabled() {
        logEvent(SUBSCRIBER_VIDEO_DISABLED)
    }

    /**
     * Enabling and disabling video are logged as two separate statuses, not as one event with a
     * flag.
     */
    fun subscriberVideoEnabled() {
        logEvent(SUBSCRIBER_VIDEO_ENABLED)
    }
}
