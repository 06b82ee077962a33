/*
 * Runs a background polling loop for an open chat. onStartCommand reads timing settings and a
 * request action from a JSON intent extra, then starts one worker thread. That thread repeatedly
 * posts the action's data to the action's endpoint and hands each successful ApiResponse to the
 * static chatSession on its view's UI thread. The loop ends when shared SdkTracker state or
 * chatSession is null, when a response carries a chatPollingStop action, or after a long
 * connection outage or a long stretch with no fields, posting showNoConnection or showNoResponse
 * in the last two cases.
 */
package com.gardafen.members.sdk.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Pair;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.Action;

import app.screens2.ChatScreen;
import app.thread.ThreadFactory;
import app.util.DebugLog;
import app.ui.JsonConverter;
import app.ui.ScreenParser;
import app.ui.SdkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatPollingService extends Service {
    /**
     * Start times and elapsed values use -1 to mean no outage is in progress. A clock value
     * replaces it when the outage begins, and it returns to -1 once data or connectivity comes
     * back.
     */
    private long noConnectionStartMillis = -1;
    private long noResponseStartMillis = -1;
    private long elapsedNoResponseMillis = -1;
    /**
     * Set only in onStartCommand, in seconds. The wait is used as the sleep both while offline and
     * after a failed request.
     */
    private int noConnectionWaitSeconds;
    private int noResponseTimeoutSeconds;
    private int noConnectionTimeoutSeconds;
    private Thread pollingThread;
    /**
     * Assigned outside this class. While it is null the loop stops, and its activity's root view
     * is the target for every UI update posted from the worker.
     */
    public static ChatScreen chatSession = null;
    private boolean shouldRun = true;
    private Action action;
    public static String intentExtraKey = "intent_chat_polling_service";

    public ChatPollingService() {
        // The thread is built once per service instance and started in onStartCommand, so later
        // start commands only refresh the settings and action it reads.
        pollingThread = ThreadFactory.Companion.newThread(() -> pollLoop(), "chatPolling");
    }

    private void pollLoop() {
        while (shouldRun) {
            if (SdkTracker.screenManager == null) {
                stopSelf();
                return;
            }

            if (SdkTracker.currentScreenName == null) {
                shouldRun = false;
                stopSelf(); // no screen to do API calls for
                return;
            }

            if (SdkTracker.apiConfig == null) {
                shouldRun = false;
                stopSelf(); // no config to make API calls with
                return;
            }

            if (chatSession == null) {
                shouldRun = false;
                stopSelf(); // nothing in foreground to update
                return;
            }

            boolean isConnected = SdkUtils.isNetworkConnected(getApplicationContext());

            // This check runs before the current connectivity result is applied. Once more than
            // noConnectionTimeoutSeconds have passed since the first offline pass, the session
            // ends even if this pass finds the network back. With the defaults (15 s wait, 180 s
            // timeout) that happens after about twelve sleeps, past 180,000 ms.
            if (noConnectionStartMillis != -1) {
                long elapsedNoConnection = System.currentTimeMillis() - noConnectionStartMillis;

                if  (elapsedNoConnection > noConnectionTimeoutSeconds * 1000) {
                    if (chatSession != null) {
                        // View.post moves the call onto the view's UI thread, because the worker
                        // must not touch views directly.
                        chatSession.activity.rootView.getRootView().post(new Runnable() {
                            @Override
                            public void run() {
                                chatSession.showNoConnection();
                            }
                        });
                    }
                    shouldRun = false;
                    stopSelf();
                    return;
                }
            }

            if (!isConnected) {
                // Only the first offline pass records the start, so the timeout measures the whole
                // outage rather than a single sleep.
                if (noConnectionStartMillis == -1) {
                    noConnectionStartMillis = System.currentTimeMillis();
                }

                try {
                    Thread.sleep(noConnectionWaitSeconds * 1000);
                } catch (Exception e) {}

                // Skips the request; after the sleep the pass restarts from the state checks.
                continue;
            } else {
                noConnectionStartMillis = -1;
            }
            // Taken just before the request, so the logged response time covers only the network
            // call.
            long startMillis = System.currentTimeMillis();

            HashMap<String, Object> params;

            // Without an action there is no endpoint or body, so the pass is skipped without
            // sleeping.
            if (action == null) {
                continue;
            }

            params = new HashMap<>();

            try {
                // A conversion failure is ignored, and the request goes out with whatever
                // parameters were added, possibly none.
                params.putAll(JsonConverter.toMap(action.data));
            } catch (Exception _ex) { }

            DebugLog.logInfo(this," sending poll request with params: " + params);

            // The first element of the returned pair is read as a Boolean success flag. The second
            // is the JSON body on success and is logged as the error on failure.
            Pair response = SdkTracker.apiConfig.makeApiCall(ApiClient.HttpMethod.POST, action.value, params, false);

            DebugLog.logInfo(this,response.first + " response time: " + (System.currentTimeMillis() - startMillis));

            // onDestroy may have cleared the flag during the blocking call. Returning here keeps a
            // stopped service from pushing a late response to the chat.
            if (!shouldRun) {
                DebugLog.logWarning(this,"shouldRun=false, exiting! ");
                return;
            }

            if ((boolean) response.first) {
                // Reads the static field once, so the null check and the ApiResponse constructor
                // see the same session.
                ChatScreen session = chatSession;
                if (session == null) {
                    shouldRun = false;
                    stopSelf(); // chat closed while the request was running
                    return;
                }

                ApiResponse apiResponse = new ApiResponse(session.activity, (JSONObject) response.second);

                List<Action> actions = apiResponse.actions;

                for (Action action : actions) {
                    // A stop action still lets this response be delivered, since the loop only
                    // rechecks shouldRun at the top of the next pass.
                    if (action.type.equals("chatPollingStop")) {
                        shouldRun = false;
                        stopSelf();
                    }
                }

                DebugLog.logInfo(this," response success, received " + apiResponse.fields.size() + " fields");

                // Any field resets the no-response timer. An empty success starts the timer if
                // idle and updates the elapsed time, so the timeout spans consecutive empty or
                // failed responses.
                if (apiResponse.fields.size() > 0) {
                    noResponseStartMillis = -1;
                    elapsedNoResponseMillis = -1;
                } else {
                    if (noResponseStartMillis == -1) {
                        noResponseStartMillis = System.currentTimeMillis();
                    }

                    elapsedNoResponseMillis = System.currentTimeMillis() - noResponseStartMillis;
                }

                if (chatSession != null) {
                    chatSession.activity.rootView.getRootView().post(new Runnable() {
                        @Override
                        public void run() {
                            chatSession.onResponse(apiResponse);
                        }
                    });
                }
            } else {
                DebugLog.logError(this," response FAILED: " + response.second);
                // A failure counts toward the same no-response timer as an empty success and waits
                // noConnectionWaitSeconds before the next attempt. A successful response never
                // sleeps.
                if (noResponseStartMillis == -1) {
                    noResponseStartMillis = System.currentTimeMillis();
                }

                try {
                    Thread.sleep(noConnectionWaitSeconds * 1000);
                } catch (Exception e) {}

                elapsedNoResponseMillis = System.currentTimeMillis() - noResponseStartMillis;
            }

            DebugLog.logInfo(this," elapsedNoResponse: " + elapsedNoResponseMillis);

            if (elapsedNoResponseMillis != -1) {
                // With the default 300 s timeout, the chat is told there is no response once more
                // than 300,000 ms pass without fields, counting both sleeps and request time.
                if (elapsedNoResponseMillis > noResponseTimeoutSeconds * 1000) {
                    if (chatSession != null) {
                        chatSession.activity.rootView.getRootView().post(new Runnable() {
                            @Override
                            public void run() {
                                chatSession.showNoResponse();
                            }
                        });
                    }
                    shouldRun = false;
                    stopSelf();
                    return;
                }
            }
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLog.logInfo(this," chat polling service stopped");

        shouldRun = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent can arrive when the system restarts this sticky service. With no settings
        // to read, the restart is declined.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String jsonExtra = intent.getStringExtra(intentExtraKey);

        JSONObject params = null;

        try {
            params = new JSONObject(jsonExtra);
        } catch (JSONException e) {}

        // A missing or unparsable extra leaves params null, and the service does nothing.
        if (params == null) {
            return START_NOT_STICKY;
        }

        // Defaults apply to missing keys: 15 s between offline and failed retries, 300 s with no
        // response fields, and 180 s without a connection.
        noConnectionWaitSeconds = params.optInt("interval_no_connection_wait", 15);
        noResponseTimeoutSeconds = params.optInt("interval_no_response_timeout", 300);
        noConnectionTimeoutSeconds = params.optInt("interval_no_connection_timeout", 180);

        // From Android O on, the service is promoted to the foreground with notification id 3 in
        // the user-session channel, using the optional chat-in-progress text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(3, SdkUtils.buildNotification(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_USER_SESSION", params.optString("notification_chat_in_progress", null)));
        }

        // This may yield null, in which case the loop keeps running but sends no requests.
        action = ScreenParser.parseStandaloneAction(params.optJSONObject("action"));

        DebugLog.logInfo(this," chat polling service started, action: " + action);

        try {
            // Thread.start throws IllegalThreadStateException for a thread already started, which
            // happens on every start command after the first for this instance.
            pollingThread.start();
        } catch (IllegalThreadStateException e) {
            DebugLog.logError(this," worker thread already started. ");
        }

        // Asks the system to recreate the service after it is killed; the recreated instance may
        // then receive a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
