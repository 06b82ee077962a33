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
import com.gardafen.members.sdk.data.User;

import app.ui.SdkUtils;

/**
 * Service class that ends the user's session: it notifies the user when the app is in the background and then logs the
 * user out.
 */
public class LogoutTimerAlarmService extends BaseIntentService {

    public LogoutTimerAlarmService() {
        super("LogoutTimerAlarmService");
    }

    /**
     * Warns a backgrounded user, then logs them out either through the live activity or directly.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        // Started with startForegroundService on Android 8 to 11, so it must call startForeground
        // as the warning service does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(3, SdkUtils.buildDefaultNotification(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_USER_SESSION"));
        }

        // Resets screen tracking before the logout runs.
        SdkTracker.screenManager.clearSession();

        // If the app is in background notify the user
        if (!MainActivity.isInForeground) {
            // The warning is skipped when no form is set or biometrics are enabled.
            if (SdkTracker.currentUser != null && !SdkTracker.currentUser.hasBiometricsEnabled()) {
                String notificationTitle = SessionNotifications.getAppName(this);
                String notificationMessage = SessionNotifications.sessionEndedMessage();
                Notification warning = SdkTracker.appTheme.buildNotification(notificationTitle, notificationMessage, this,
                        SdkTracker.appTheme.getMainActivityClass(), null, false, "NOTIFICATION_CHANNEL_ID_USER_SESSION");
                NotificationManager warningNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // Uses notification id 2, the same as the warning service, so this notice replaces
                // any pending session warning.
                warningNotificationManager.notify(2, warning);
            }
        }

        // Logout the user
        if (MainActivity.instance != null) {
            // With a live activity, logout is delegated to it through a local broadcast it is
            // expected to receive.
            Intent remoteLogout = new Intent("logout_timer_intent");
            LocalBroadcastManager.getInstance(this).sendBroadcast(remoteLogout);
        } else {
            // Without an activity, the background logout runs only when a form exists and
            // biometrics are off; otherwise nothing logs out.
            if (SdkTracker.currentUser != null && !SdkTracker.currentUser.hasBiometricsEnabled()) {
                User.logOutBackgroundTasks();
            }
        }

        // Must run last to release the wake lock taken by startWakefulService; it is also reached
        // on paths that did not start with one.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
