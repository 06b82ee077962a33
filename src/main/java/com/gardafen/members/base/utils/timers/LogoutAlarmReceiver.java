/*
 * Turns a logout alarm into the work that ends the member's session, choosing the mechanism by
 * Android version: a SessionTimerWorker fed with logout data on 12 and up, a foreground
 * LogoutTimerAlarmService on 8 to 11, and a wakeful service start below that.
 */
package com.gardafen.members.base.utils.timers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Data;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import session.notification.SessionNotifications;

import com.gardafen.members.sdk.MainActivity2;

/**
 * This {@code BroadcastReceiver} extension receives intents to start the service that handles operations that finish the
 * user's session.
 */
public class LogoutAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only intents with no action go on; any action set on the intent makes the receiver do
        // nothing.
        if (intent.getAction() != null) {
            return;
        }

        if (MainActivity2.timersSuspended) {
            return;
        }

        Intent intentService = new Intent(context, LogoutTimerAlarmService.class);

        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.S) {
            Data logoutData = SessionNotifications.buildLogoutNotification(context);
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SessionTimerWorker.class)
                    .setInputData(logoutData)
                    .build();
            WorkManager.getInstance(context).enqueue(request);
        } else if (sdk >= Build.VERSION_CODES.O) {
            context.startForegroundService(intentService);
        } else {
            // Holds a wake lock until LogoutTimerAlarmService calls completeWakefulIntent with
            // this same intent.
            startWakefulService(context, intentService);
        }
    }
}
