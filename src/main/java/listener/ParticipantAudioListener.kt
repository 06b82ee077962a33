package listener

import session2.Session2

/**
 * Callback invoked when user clicks on the Participant member.
 */
interface ParticipantAudioListener {

    /**
     * Called when the Participant member is clicked.
     *
     * @param session The participant's session.
     */
    fun onItemClicked(session: Session2)
}
