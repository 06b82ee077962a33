/*
 * Builds WorkManager Data payloads that carry a notification title, a body and a logout flag for a
 * session expiry or a logout. Both public builders go through buildNotification, which always uses
 * the app name as the title. The expiry message names the app and a time one minute ahead; the
 * logout message is a fixed localized text.
 */
package session.notification

import android.content.Context
import androidx.work.Data
import app.res.StringIds
import app.ui.util.localize
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

object SessionNotifications {

    @JvmStatic
    fun buildExpiryNotification(context: Context): Data {
        val message = sessionEndMessage(context)
        return buildNotification(context, message, false)
    }

    @JvmStatic
    fun buildLogoutNotification(context: Context): Data {
        return buildNotification(context, sessionEndedMessage(), true)
    }

    /**
     * The keys notification_title, notification_body and logout are fixed strings, and a null body
     * is stored as given.
     */
    private fun buildNotification(context: Context, body: String?, isLogout: Boolean): Data {
        val builder = Data.Builder()
        builder.putString(
            "notification_title",
            getAppName(context)
        )
        builder.putString(
            "notification_body",
            body
        )
        builder.putBoolean(
            "logout",
            isLogout
        )
        return builder.build()
    }

    @JvmStatic
    fun getAppName(context: Context): String {
        return context.getString(StringIds.app_name)
    }

    @JvmStatic
    fun sessionEndedMessage(): String? {
        return localize("Your session ended")
    }

    @JvmStatic
    fun sessionEndMessage(context: Context): String? {
        val applicationName = getAppName(context)
        // The end time is one minute after now; for example, at 3:05 PM the pattern h:mm a renders
        // it as 3:06 PM.
        val expiryDate = DateTime(System.currentTimeMillis()).plusMinutes(1)
        val dateFormatter = DateTimeFormat.forPattern("h:mm a")

        // The key is a format of the app's name and the end time; a translation written with
        // %1$@ and %2$@ is left as it is by the format and filled in below.
        val template = localize("Your %s session will end at %s", applicationName, expiryDate.toString(dateFormatter))

        // When localize returns null, both replacements are skipped and null is returned.
        return template
            ?.replace(
                "%1$@",
                applicationName
            )
            ?.replace(
                "%2$@",
                expiryDate.toString(dateFormatter)
            )
    }
}
