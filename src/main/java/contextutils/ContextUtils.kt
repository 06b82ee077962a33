package contextutils

import android.content.Context
import session.notification.SessionNotifications

/**
 * The title of the app's notifications: the app's name.
 */
fun Context.notificationTitle(): String = SessionNotifications.getAppName(this)
