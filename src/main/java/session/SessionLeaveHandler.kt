package session

import call.CallController

/**
 * A joined session that the user can leave; its owner hears when it has ended.
 */
interface SessionLeaveHandler {

    /**
     * The call of the session, or null while none has been attached.
     */
    val rtcSession: CallController?

    /**
     * Leaves the session.
     */
    fun leave()
}
