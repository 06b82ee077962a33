package connector

import comm.CommSession

/**
 * Told by a join connector when it has created the session of the join, before the call connects.
 */
fun interface AdapterListener {
    fun onSessionCreated(session: CommSession)
}
