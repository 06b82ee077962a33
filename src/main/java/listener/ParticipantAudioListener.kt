package listener

import session2.Session2

/**
 * Callback invoked when user clicks on the Participant member.
 */
fun interface ParticipantAudioListener {

    /**
     * Called when the Participant member is clicked.
     *
     * @param session The participant's session.
     */
    fun onParticipantAudioChanged(session: Session2)
}
