package app.ui

import android.view.View
import app.res.ItemIds
import com.gardafen.members.sdk.MainActivity2

/**
 * Keeps the number of messages that the member has not viewed yet, as the server reports it, and
 * refreshes the messages button, whose badge and spoken description show it.
 */
class UnreadBadgeController(private val activity: MainActivity2) {
    private var unread = 0

    /** Takes the count from the server; a negative count counts as none. */
    fun setUnviewedCount(count: Int) {
        unread = count.coerceAtLeast(0)
        activity.findViewById<View>(ItemIds.messagesButton)?.let { button ->
            button.isActivated = unread > 0
            button.invalidate()
        }
    }

    fun getUnreadCount(): Int = unread

    fun hasUnreadMessages(): Boolean = unread > 0
}
