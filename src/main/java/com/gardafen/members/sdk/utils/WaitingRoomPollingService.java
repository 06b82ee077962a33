/*
 * Polls the status of the current consultation on a worker thread that starts in onCreate. The
 * thread stops when the consultation is Completed or Cancelled, when the API client or shared
 * SdkTracker state is missing, when the polling time limit passes, or when onDestroy clears
 * running. Each response is rebroadcast locally as consult_status_intent. While the app is in the
 * background with no active form, a status change also posts a system notification and is saved in
 * SdkConfig. Interval, backoff and limits all come from SdkConfig and are read fresh on every
 * pass.
 */
package com.gardafen.members.sdk.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkConfig;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiClient;

import app.res.StringIds;
import app.thread.ThreadFactory;
import app.util.DebugLog;
import app.ui.SdkUtils;

import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class WaitingRoomPollingService extends Service {

    /**
     * Holds shared settings and consultation state. This service reads the interval, backoff and
     * limit values from it and writes back the last notified status and the polling start time.
     */
    private SdkConfig consultState = SdkConfig.Companion.getInstance();
    private boolean running = true;
    /**
     * Last consultation id seen while notifying in the background, kept public and static so it
     * can be read from outside the service. Cancelled and Completed statuses leave it unchanged.
     */
    public static int lastConsultationId = -1;
    private Thread pollingThread = ThreadFactory.Companion.newThread(new Runnable() {
        @Override
        public void run() {

            while (running) {

                // Chosen before the request so that a failure can scale it.
                long interval = pollingIntervalMillis();

                if (SdkTracker.screenManager == null) {
                    stopSelf();
                    return;
                }

                DebugLog.logInfo(this, "WaitingRoomPollingService polling: ApiInstance.videoConsultRunning: " + SdkTracker.isFormActive);

                if (SdkTracker.currentScreenName == null) {
                    stopSelf();
                    return;
                }

                // The client is looked up again on every pass, keyed by the current screen name,
                // and stored in the shared field.
                SdkTracker.apiConfig = ApiClient.getInstance(getApplicationContext(), SdkTracker.currentScreenName);

                String consult_id;

                // Prefixing an empty string turns the id into text. Stub builds use the last
                // screen id instead whenever one is set.
                consult_id = "" + consultState.getConsultationId();

                if (SdkUtils.isStubBuild() && SdkTracker.lastScreenId != -1) {
                    consult_id = "" + SdkTracker.lastScreenId;
                }

                DebugLog.logInfo(this, "WaitingRoomPollingService polling for consult_id: " + consult_id);

                if (SdkTracker.apiConfig != null) {

                    JSONObject response = SdkTracker.apiConfig.getConsultStatus(consult_id);

                    DebugLog.logInfo(this, "WaitingRoomPollingService response: " + response);

                    if (response != null) {
                        Intent intent = new Intent("consult_status_intent");
                        String consultStatus = response.optString("consult_status");
                        String statusText = response.optString("status_text");
                        String messageText = response.optString("message_text");
                        String providerTitle = response.optString("provider_title");
                        int consultationId = response.optInt("consultation_id");

                        DebugLog.logInfo(this, "WaitingRoomPollingService consultStatus: " + consultStatus);

                        intent.putExtra("status_text", statusText);
                        intent.putExtra("consultation_id", consultationId);
                        intent.putExtra("provider_title", providerTitle);
                        intent.putExtra("member_id", response.optInt("member_id"));
                        intent.putExtra("consult_status", consultStatus);

                        // A notification is considered only while no form is active and the main
                        // activity is in the background. The status must also be neither Requested
                        // nor the same as the stored one, with both compared ignoring case.
                        if (!SdkTracker.isFormActive && !MainActivity.isInForeground && !consultStatus.equalsIgnoreCase("Requested") && !consultStatus.equalsIgnoreCase(consultState.getConsultStatus())) {
                            if (!consultStatus.equalsIgnoreCase("Cancelled") && !consultStatus.equalsIgnoreCase("Completed")) {
                                lastConsultationId = consultationId;
                            }
                            if (!SdkUtils.isStubBuild()) {
                                DebugLog.logInfo(this, "WaitingRoomPollingService setting notification...");

                                // An empty message_text falls back to status_text.
                                String message = messageText.isEmpty() ? statusText : messageText;

                                try {
                                    // The notification opens this activity class, loaded by name.
                                    // If the class is absent or building the notification fails,
                                    // the exception is swallowed and the status is still saved
                                    // below.
                                    Class<?> appClazz = Class.forName("com.gardafen.members.AppMainActivity");

                                    String title = getString(StringIds.notificationTitle);
                                    Notification notification = SdkTracker.appTheme.buildNotification(title, message, getApplicationContext(), appClazz, null, false, "NOTIFICATION_CHANNEL_ID_GENERAL");

                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Id 1 is reused, so a later status replaces the earlier
                                    // notification.
                                    notificationManager.notify(1, notification);
                                } catch (Exception e) {
                                }

                                // Saving the status keeps the same status from being notified
                                // twice. Stub builds do not save it here.
                                consultState.setConsultStatus(consultStatus);
                            }
                        }

                        // The broadcast goes out on every non-null response, whether or not a
                        // notification was posted.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                        if (consultStatus.equalsIgnoreCase("Completed") || consultStatus.equalsIgnoreCase("Cancelled")) {
                            stopSelf();
                            return;
                        }

                    } else {
                        // Only a null response slows polling, and only for this sleep, because the
                        // next pass starts again from the base interval. For example, 10,000 ms
                        // with coefficient 1.5 gives 15,000 ms.
                        interval *= backoffCoefficient();
                        DebugLog.logInfo(this, "api call failure, polling delay: " + interval + ", coeff: " + backoffCoefficient());
                    }


                    // An active form keeps moving the start time forward, so the limit counts only
                    // time spent polling without one.
                    if (SdkTracker.isFormActive) {
                        /* reset polling time */
                        consultState.setPollingStartMillis(System.currentTimeMillis());
                    } else {
                        /* check polling limit, stop service if appropriate */
                        long elapsedMillis = System.currentTimeMillis() - consultState.getPollingStartMillis();

                        DebugLog.logInfo(this, "WaitingRoomPollingService: polling for " + elapsedMillis / 1000f / 60f + " minutes");

                        // The limit is stored in minutes in SdkConfig; a value of 30 becomes
                        // 1,800,000 ms.
                        if (elapsedMillis > pollingTimeLimitMillis()) {
                            DebugLog.logInfo(this, "WaitingRoomPollingService stopped polling over time limit");
                            stopSelf();
                            return;
                        }
                    }

                    try {
                        // A stop requested during the sleep takes effect only when the loop next
                        // tests running.
                        Thread.sleep(interval);
                    } catch (Exception e) {
                    }

                } else {
                    stopSelf();
                    return;
                }
            }
        }
    }, "waitingRoomPolling");

    private long pollingIntervalMillis() {
        // The background interval applies only when the app is backgrounded and no form is active;
        // every other combination uses the foreground interval.
        if (!MainActivity.isInForeground && !SdkTracker.isFormActive) {
            return waitingIntervalMillis();
        } else {
            return videoIntervalMillis();
        }
    }

    @Override
    public void onCreate() {
        // The thread is created in a field initializer and started once here, so repeated start
        // commands do not start another poller.
        pollingThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loop at its next check. A request or sleep already under way finishes first.
        running = false;
    }

    private long pollingTimeLimitMillis() {
        return consultState.getMaxPollingTime() * 1000L * 60L;
    }

    private long waitingIntervalMillis() {
        return consultState.getBackgroundInterval() * 1000L;
    }

    private float backoffCoefficient() {
        return consultState.getFailureCoefficient();
    }

    private long videoIntervalMillis() {
        return consultState.getForegroundInterval() * 1000L;
    }
}
