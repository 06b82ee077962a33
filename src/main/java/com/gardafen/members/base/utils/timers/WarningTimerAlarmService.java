/*
 * Handles each warning intent on a worker thread. It enters the foreground on Android 8 and up,
 * tells listeners in the app through a local "warning_timer_intent" broadcast, and posts a
 * session-ending notification only when the app is in the background. The broadcast goes out every
 * time, but the notification also needs a current user without biometrics and a live MainActivity
 * instance. It ends by releasing any wake lock the receiver holds for the intent.
 */
package com.gardafen.members.base.utils.timers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import session.BaseIntentService;
import session.notification.SessionNotifications;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;

import app.ui.SdkUtils;

/**
 * Service class that will display a notification to inform the user that the session is about to expire, and send a broadcast to the
 * activity.
 */
public class WarningTimerAlarmService extends BaseIntentService {

    public WarningTimerAlarmService() {
        super("WarningTimerAlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        // On 8 to 11 the receiver starts this service with startForegroundService, which requires
        // a startForeground call soon after the service starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(3, SdkUtils.buildDefaultNotification(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_USER_SESSION"));
        }

        Intent UI_timer_intent = new Intent("warning_timer_intent");
        LocalBroadcastManager.getInstance(this).sendBroadcast(UI_timer_intent);

        if (!MainActivity.isInForeground) {
            if (SdkTracker.currentUser != null && !SdkTracker.currentUser.hasBiometricsEnabled() && MainActivity.instance != null) {
                String notificationTitle = SessionNotifications.getAppName(this);
                String notificationMessage = SessionNotifications.sessionEndMessage(this);
                Notification warning = SdkTracker.appTheme.buildNotification(notificationTitle, notificationMessage, this, SdkTracker.appTheme.getMainActivityClass(), null,
                        false, "NOTIFICATION_CHANNEL_ID_USER_SESSION");

                NotificationManager warningNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // This uses the same id as the logout notification, so whichever of the two is
                // posted later replaces the other.
                warningNotificationManager.notify(2, warning);
            }
        }

        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
