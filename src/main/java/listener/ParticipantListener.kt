package listener

import session2.Session2

/**
 * A callback interface used by the [RtcSession]
 * when a participant emits an event.
 */
interface ParticipantListener {

    /**
     * A participant has been added.
     *
     * @param session The participant session.
     */
    fun onItemAdded(session: Session2)
}
