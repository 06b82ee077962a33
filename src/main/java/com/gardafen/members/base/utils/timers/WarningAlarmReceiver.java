/*
 * Turns a session-expiry warning alarm into work that warns the member, choosing by Android
 * version: a SessionTimerWorker with expiry data on 12 and up, a foreground
 * WarningTimerAlarmService on 8 to 11, and a wakeful service start below that.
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
 * This {@code BroadcastReceiver} extension receives intents requesting a notification to inform the user that the session is about to
 * expire.
 */
public class WarningAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            return;
        }

        // While MainActivity2.timersSuspended is set, the alarm is dropped rather than deferred,
        // and nothing in this receiver schedules it again.
        if (MainActivity2.timersSuspended) {
            return;
        }

        Intent warning = new Intent(context, WarningTimerAlarmService.class);

        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.S) {
            Data warningData = SessionNotifications.buildExpiryNotification(context);
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SessionTimerWorker.class)
                    .setInputData(warningData)
                    .build();
            WorkManager.getInstance(context).enqueue(request);
        } else if (sdk >= Build.VERSION_CODES.O) {
            context.startForegroundService(warning);
        } else {
            // The wake lock taken here is released when WarningTimerAlarmService finishes handling
            // this intent.
            startWakefulService(context, warning);
        }
    }
}
