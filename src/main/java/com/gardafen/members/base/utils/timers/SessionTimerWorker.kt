/*
 * Background WorkManager job that posts a session notification and, when its input asks for it,
 * also ends the session. It reads the notification body and a logout flag from the input data. It
 * builds the notification through the theme object on SdkTracker. For logout, it sends a local
 * broadcast if a MainActivity instance exists; with no instance, it logs out directly.
 */
package com.gardafen.members.base.utils.timers

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.User
import contextutils.notificationTitle

class SessionTimerWorker(
        private val context: Context,
        params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        val title = context.notificationTitle()
        val body = inputData.getString("notification_body")

        val notificationBuilder = SdkTracker.appTheme
        val notification = notificationBuilder.buildNotification(
                title,
                body,
                context,
                notificationBuilder.getMainActivityClass(),
                null,
                false,
                "NOTIFICATION_CHANNEL_ID_USER_SESSION"
        )
        val notificationManager = context.getSystemService(
                Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        // A fixed id means each run replaces this worker's earlier notification instead of adding
        // another.
        val notificationId = 2
        notificationManager.notify(notificationId, notification)

        val logout = inputData.getBoolean("logout", false)
        if (!logout) {
            return Result.success()
        }

        val mainActivity = MainActivity.instance
        if (mainActivity != null) {
            LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(
                    Intent("logout_timer_intent")
            )
        } else {
            val user = SdkTracker.currentUser
            // With no activity, a user who has biometrics enabled stays logged in, and a null user
            // skips logout.
            if (user != null && !user.hasBiometricsEnabled()) {
                User.logOutBackgroundTasks()
            }
        }

        return Result.success()
    }
}
