package app.video

import org.json.JSONObject

/**
 * Receives the video room's events for the app.
 */
fun interface UiEventListener {

    /**
     * The kinds of room events.
     */
    enum class UiEventType {
        /**
         * A participant joined or a stream left; the data tells how many participants remain.
         */
        CONNECT
    }

    /**
     * The data of a [UiEventType.CONNECT] event: the number of participants and the data of the
     * stream that left, if any.
     */
    data class ConnectEventData(
        val participantCount: Int,
        val message: JSONObject?
    )

    /**
     * Called once per event; for CONNECT the data holds the remaining participant count and the
     * departed stream's data, or null.
     */
    fun onEvent(type: UiEventType, data: ConnectEventData)
}
