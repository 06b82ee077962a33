package listener

import session2.Session2

/**
 * Callback invoked when user removed from the group.
 */
interface SpeakingChangeListener {

    /**
     * Called when the member is removed.
     *
     * @param session The participant's session.
     */
    fun onItemRemoved(session: Session2)
}
