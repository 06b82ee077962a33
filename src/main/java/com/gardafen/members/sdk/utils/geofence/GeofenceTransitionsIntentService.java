/*
 * Turns a geofence transition from Location Services into a user notification, or in stub builds
 * into a broadcast and a result callback. onHandleIntent takes the request id of the first
 * triggering geofence. resolveGeofence splits that id into a notification name and a location,
 * then fills instance fields with the matching Geofence, the Notification2 rule and the formatted
 * title and message. The limit check and showNotification then read those fields. Each shown
 * notification appends a timestamped entry under the rule's name in its campaign's stored
 * triggered_notifications data, and the limit check reads the same entries to cap notifications
 * per week and per location.
 */
package com.gardafen.members.sdk.utils.geofence;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;

import com.google.android.gms.location.GeofencingEvent;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkRegistry;
import com.gardafen.members.sdk.SdkTracker;

import geofence.Campaign;
import geofence.Notification2;
import geofence.Geofence;

import app.geofence.GeofenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.res.DataStore;

import app.util.DebugLog;
import app.ui.SdkUtils;

/**
 * Listener for geofence transition changes.
 *
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition. Creates a notification
 * as the output.
 */
public final class GeofenceTransitionsIntentService extends IntentService {

    /**
     * These fields carry the result of resolveGeofence to the later steps of the same
     * onHandleIntent call. IntentService handles intents one at a time on its worker, so each
     * event sees its own values.
     */
    private String requestId = "";
    private String geofenceName = "";
    private String locationName = "";
    private String notificationTitle = "";
    private String notificationMessage = "";
    private Geofence geofenceLocation = null;
    private Notification2 geofenceRule = null;

    public GeofenceTransitionsIntentService() {
        // names the worker thread
        super("GeofenceTransitionsIntentService");
    }

    /**
     * Returns true when the notification must be suppressed, including when there is no rule or
     * campaign. A rule with no recorded triggers is allowed.
     */
    private boolean isNotificationLimitReached(Notification2 rule, Geofence location) {
        if (rule == null || rule.campaign == null) {
            return true;
        }

        // Stored campaign data is decoded fresh before each check, so counts reflect earlier
        // saves.
        rule.campaign.setData(DataStore.decodeBundle(rule.campaign.dbData));

        Object campaignDataObject = rule.campaign.getData().get("triggered_notifications");

        if  (campaignDataObject instanceof HashMap) {
            Object triggerDataObject = ((HashMap) campaignDataObject).get(rule.name);

            // Each entry is split on colons and read as millis:lat:lon, with the first part as the
            // trigger time.
            if (triggerDataObject != null && ((ArrayList) triggerDataObject).size() > 0) {
                ArrayList<String> triggerData = (ArrayList<String>) triggerDataObject;

                for (int i = 0; i < triggerData.size(); i++) {
                    long time = Long.parseLong(triggerData.get(i).split(":")[0]);

                    // The window is 604,800,000 ms, which is 7 days. Older entries are removed
                    // from the decoded list, and i steps back so the element shifted into the
                    // removed slot is not skipped.
                    if ((System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7)) > time) {
                        triggerData.remove(i);
                        i--;
                    }
                }

                // For example, with weekLimit 3 and three entries left in the window, the rule is
                // blocked; with two, the per-location delay decides.
                if (triggerData.size() >= rule.weekLimit) {
                    return true;
                } else {
                    return isWithinRepeatDelay(triggerData, rule.minimumRepeatDelay, location);
                }
            }
        }

        return false;
    }

    /**
     * Returns true when an earlier trigger at exactly the same coordinates is younger than
     * minimumRepeatDelay seconds. A null location blocks, and a zero delay never blocks.
     */
    private boolean isWithinRepeatDelay(ArrayList<String> triggerData, int minimumRepeatDelay, Geofence location) {
        if (location == null) {
            return true;
        }

        if (minimumRepeatDelay == 0) {
            return false;
        }

        for (int i = 0; i < triggerData.size(); i++) {
            String[] timeAndLocation = triggerData.get(i).split(":");

            double lat = Double.parseDouble(timeAndLocation[1]);
            double lon = Double.parseDouble(timeAndLocation[2]);

            // Coordinates are compared as exact doubles, so only entries recorded for the same
            // Geofence position count.
            if (lat != location.latitude || lon != location.longitude) {
                continue;
            }

            long time = Long.parseLong(timeAndLocation[0]);

            // Holds the seconds elapsed since that trigger. For example, 90 s elapsed against a
            // 300 s delay returns true.
            long secondsLeft = (System.currentTimeMillis() - time) / 1000;

            if (secondsLeft < minimumRepeatDelay) {
                return true;
            }
        }

        return false;
    }

    private void showNotification() {
        try {
            // Builds a label of the form <lat,lon>, used in the tracking path and passed to the
            // opened activity.
            String location = "<" + geofenceLocation.latitude + "," + geofenceLocation.longitude + ">";

            // Tracking is guarded against a missing theme, but the builder below uses appTheme
            // directly. A null theme or geofenceLocation ends in the catch, which logs the error
            // and skips both the notification and recordTrigger.
            if (SdkTracker.appTheme != null) {
                SdkTracker.appTheme.trackPath("notifications/geofence/" + geofenceName + location);
                SdkTracker.flushTracker();
            }

            Notification.Builder builder = new Notification.Builder(getApplicationContext()).setSmallIcon(
                    SdkTracker.appTheme.getNotificationIconRes()).setContentText(notificationMessage).setStyle(
                    new Notification.BigTextStyle().bigText(notificationMessage)).setContentTitle(notificationTitle);

            builder.setCategory(Notification.CATEGORY_ALARM);
            // Android O and later require a channel. Creating one with an existing id leaves that
            // channel in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel("NOTIFICATION_CHANNEL_ID_GENERAL", "General", NotificationManager.IMPORTANCE_HIGH));
                builder.setChannelId("NOTIFICATION_CHANNEL_ID_GENERAL");
            }

            Intent notificationIntent = new Intent();
            notificationIntent.setClass(getApplicationContext(), SdkTracker.appTheme.getMainActivityClass());
            // The opened activity receives the geofence name and the coordinate label as extras.
            notificationIntent.putExtra("intent_geofence_notification_name", geofenceName);
            notificationIntent.putExtra("intent_geofence_label", location);

            // Android 12 (API 31) and later require an explicit mutability flag on a
            // PendingIntent. FLAG_UPDATE_CURRENT keeps one pending intent and refreshes its
            // extras.
            if (Build.VERSION.SDK_INT >= 31) {
                builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            if (SdkTracker.appTheme != null) {
                SdkTracker.appTheme.trackPath("notifications/geofence/" + geofenceName + location);
                SdkTracker.flushTracker();
            }

            Notification notification = builder.build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Id 1 means a new geofence notification replaces any earlier one with that id.
            notificationManager.notify(1, notification);

            // The trigger is recorded only after notify returns, so a notification that failed to
            // build is not counted toward the limits.
            recordTrigger(geofenceRule, geofenceLocation);
        } catch (Exception e) {
            DebugLog.logError(this,"error displaying notification: " + e.getMessage());
        }
    }

    /**
     * Reads the id from the geofence's toString text, between "CIRCLE id:" and " transitions:";
     * the offset 10 skips the length of "CIRCLE id:". An empty list leaves requestId unchanged.
     */
    private void parseRequestId(List<com.google.android.gms.location.Geofence> geofences) {
        for (com.google.android.gms.location.Geofence geofence : geofences) {
            int index = geofence.toString().indexOf("CIRCLE id:");
            int endIndex = geofence.toString().indexOf(" transitions:");

            requestId = geofence.toString().substring(index + 10, endIndex);
            break; // only the first geofence is used
        }
    }

    private void resolveGeofence() throws Exception {
        // Cleared first so that values from a previous event never carry into this one when
        // parsing stops early.
        geofenceName = "";
        locationName = "";
        notificationTitle = "";
        notificationMessage = "";
        geofenceLocation = null;
        geofenceRule = null;

        // The id is read as name:location; for example, "visit:park" gives name "visit" and
        // location "park". When there is a third part, only locationName is set, from that part
        // minus its first two characters, and no geofence, rule or text is resolved.
        String[] parts = requestId.split(":");

        if (parts.length > 1) {
            String location = parts[1];
            geofenceName = parts[0];

            if (SdkUtils.countOccurrences(requestId, ":") > 1) {
                locationName = parts[2].substring(2);
            } else {
                // This needs screenManager. If it is null, the thrown exception is caught in
                // onHandleIntent and the event is dropped.
                geofenceLocation = SdkTracker.screenManager.findGeofenceByLocation(location);
                // Without a matching geofence or a name there is nothing to notify about, so the
                // title and message stay empty.
                if (geofenceLocation == null || geofenceName == null || geofenceName.isEmpty()) {
                    return;
                }

                locationName = geofenceLocation.name;

                geofenceRule = SdkTracker.screenManager.getNotification(geofenceName);

                if (geofenceRule != null) {
                    // Title and message come from the rule's static or dynamic text, formatted
                    // with the location name.
                    Pair titleAndMessage = GeofenceHelper.formatNotificationText(geofenceRule.title, geofenceRule.message, geofenceRule.titleDynamic, geofenceRule.messageDynamic, locationName);

                    notificationTitle = (String) titleAndMessage.first;
                    notificationMessage = (String) titleAndMessage.second;
                }
            }
        }
    }

    /**
     * Appends "millis:" plus the location's text under the rule name, creating the nested map or
     * list when absent, then saves the campaign. Missing inputs or a missing screenManager skip
     * recording.
     */
    private void recordTrigger(Notification2 notification, Geofence location) {
        if (location == null || notification == null || notification.campaign == null || SdkTracker.screenManager == null) {
            return;
        }

        String trigger = System.currentTimeMillis() + ":" + location.toString();

        // Decoding again starts from the stored data rather than from anything changed during the
        // limit check.
        notification.campaign.setData(DataStore.decodeBundle(notification.campaign.dbData));

        HashMap<String, Object> data = notification.campaign.getData();

        Object wrapper = data.get("triggered_notifications");

        if (wrapper instanceof HashMap) {
            HashMap<String, Object> wrapperNested = (HashMap<String, Object>) wrapper;

            Object notificationTriggers = wrapperNested.get(notification.name);

            // The nested map and list are the same objects held inside data, so adding here
            // changes data before it is encoded.
            if (notificationTriggers != null) {
                ((ArrayList<String>) notificationTriggers).add(trigger);
                saveCampaignData(notification.campaign, data);
            } else {
                ArrayList<String> notificationData = new ArrayList<>();
                notificationData.add(trigger);
                wrapperNested.put(notification.name, notificationData);
                saveCampaignData(notification.campaign, data);
            }
        } else {
            ArrayList<String> notificationData = new ArrayList<>();
            notificationData.add(trigger);

            HashMap<String, Object> dataNested = new HashMap<>();

            dataNested.put(notification.name, notificationData);

            data.put("triggered_notifications", dataNested);
            saveCampaignData(notification.campaign, data);
        }
    }

    /**
     * The whole data map is re-encoded into dbData and persisted through the campaign's own save.
     */
    private void saveCampaignData(Campaign campaign, HashMap<String, Object> data) {
        campaign.dbData = SdkTracker.screenManager.encodeBundle(data);
        campaign.save();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent runs on the IntentService worker. The resolved fields are cleared before
        // each new request id is resolved.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // Check if there was an error.
        if (geofencingEvent.hasError()) {
            DebugLog.logError(this,"error code: " + geofencingEvent.getErrorCode());
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Get the geofences that were triggered. A single event can trigger multiple geofences.
        List<com.google.android.gms.location.Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        parseRequestId(triggeringGeofences);

        if (requestId.isEmpty()) {
            DebugLog.logError(this,"error: No request ID");
            return;
        }

        try {
            resolveGeofence();
        } catch (Exception e) {
            DebugLog.logError(this,"error: processing Request ID: " + e.getMessage());
            return;
        }

        DebugLog.logInfo(this,"received " + triggeringGeofences.size() + " geofence events, transition type: " + geofenceTransition + ", notification: " + requestId);

        // Stub builds skip the limit check, and nothing is recorded for them, because
        // recordTrigger runs only from showNotification.
        if (!SdkUtils.isStubBuild() && isNotificationLimitReached(geofenceRule, geofenceLocation)) {
            DebugLog.logWarning(this, "limit reached for geofence notification");
            return;
        }

        if (SdkUtils.isStubBuild()) {
            HashMap<String, Object> payload = GeofenceHelper.getNotificationData(getApplicationContext(), geofenceName, locationName);

            if (SdkRegistry.getResultCallback() != null) {
                SdkRegistry.getResultCallback().onResult(payload);
            }

            // The broadcast is limited to this app's package. The payload extra is attached only
            // when getNotificationData returns one.
            Intent stubIntent = new Intent("gardafen.intent.action.GEOFENCE_EVENT");
            if (payload != null) {
                stubIntent.putExtra("gardafen_intent_geofence_payload", payload);
            }
            stubIntent.setPackage(getPackageName());
            sendBroadcast(stubIntent);
        } else if (!MainActivity.isInForeground) {
            showNotification();
        }
    }
}
