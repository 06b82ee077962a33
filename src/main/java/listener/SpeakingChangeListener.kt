package listener

import session2.Session2

/**
 * Callback invoked when user removed from the group.
 */
fun interface SpeakingChangeListener {

    /**
     * Called when the member is removed.
     *
     * @param session The participant's session.
     */
    fun onSpeakingChanged(session: Session2)
}
