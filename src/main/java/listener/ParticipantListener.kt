package listener

import session2.Session2

/**
 * A callback interface used by the [RtcSession]
 * when a participant emits an event.
 */
fun interface ParticipantListener {

    /**
     * A participant has been added.
     *
     * @param session The participant session.
     */
    fun onParticipantChanged(session: Session2)
}
