/*
 * Base set of app hooks for a subclass to override: most methods do nothing, return false or null,
 * or only log, and a few carry shared behavior. Analytics goes through trackEvent to SdkTracker,
 * with an optional path to the registry's map callback. buildNotification makes alarm-category
 * notifications that open an activity, and localize formats text through the
 * SdkTracker.trackingParams key map. Location results feed a lazily made GeofenceHelper that reset
 * drops, and registerDeviceInfoForPush posts the push token on its own thread. Much of this reads
 * SdkTracker's static fields, which must be set before these calls.
 */
package com.gardafen.members.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.thread.ThreadFactory;

import app.res.DrawableIds;
import app.res.StringIds;

import app.util.DebugLog;
import app.ui.EventCategory;
import app.ui.IntentData;
import app.ui.SdkUtils;

import com.gardafen.members.sdk.api.ApiClient;

import app.geofence.GeofenceHelper;

import com.google.android.gms.location.LocationServices;

/**
 * Overridable hooks and shared helpers for analytics, notifications, location and push registration.
 */
public class SdkHelper {

    /**
     * Created on first use by updateLocation or requestLocation and set back to null by reset, so
     * each session starts with a new helper.
     */
    protected GeofenceHelper locationHelper;

    public void onActivityAttached(MainActivity activity) {
    }

    public void logAppsFlyerEventWithValues(String label, Map<String, Object> params) {
        DebugLog.logInfo(SdkTracker.class, " App Flyer analytics event: " + label + ", values: " + params);
    }

    public void logEvent2(String event, String label, String action) {
        DebugLog.logInfo(SdkTracker.class, " App Flyer analytics event: " + event + ", category: " + label + ", label: " + action);
    }

    public void trackPath(String Key) {
        SdkTracker.trackPage(Key);
    }

    /**
     * Shortcut that leaves custom tracking off, so only the log line and SdkTracker.trackEvent
     * happen.
     */
    public void trackEvent(String name, String category, String label) {
        trackEvent(name, category, label, false);
    }

    /**
     * Tracks an event; with custom tracking the event is also passed to the registered map callback.
     *
     * @param label    name of your event
     * @param category category of your event
     * @param action   action of your event
     */
    public void trackEvent(String label, String category, String action, boolean useCustomTracking) {
        DebugLog.logInfo(SdkTracker.class, " analytics event: " + label + ", category: " + category + ", label: " + action);

        SdkTracker.trackEvent(label, category, action);

        if (useCustomTracking) {
            // For custom tracking we are only sending the event
            SdkRegistry.MapCallback callback = SdkRegistry.getMapCallback();
            if (callback != null) {
                // The callback sees only the type and the label; category and action stay out of
                // this map.
                HashMap<String, String> params = new HashMap<>();
                params.put("type", "event");
                params.put("name", label);

                callback.onMapResult(params);
            }

            // This goes to the overridable event-values hook even when no map callback is
            // registered.
            Map<String, Object> map = new HashMap<>();
            map.put("success", Boolean.TRUE);
            this.logAppsFlyerEventWithValues(label, map);
        }
    }

    public boolean isEnabled() {
        return false;
    }

    public void onMessage(String message) {
    }

    public boolean isAnalyticsEnabled() {
        return false;
    }

    public void onScreenShown(String screen) {
    }

    public IntentData getIntentData(Intent intent) {
        return null;
    }

    public String getUserEmail() {
        return SdkRegistry.getAppVersion() == null ? "" : SdkRegistry.getAppVersion();
    }

    public String getUserPhone() {
        return SdkRegistry.getUserId() == null ? "" : SdkRegistry.getUserId();
    }

    public String getUserName() {
        return SdkRegistry.getApiKey() == null ? "" : SdkRegistry.getApiKey();
    }

    public Class getMainActivityClass() {
        return MainActivity.class;
    }

    public int getNotificationIconRes() {
        return DrawableIds.notificationIcon;
    }

    public void onContextReady(Context context) {
    }

    /**
     * Looks the format up as a key in SdkTracker.trackingParams and formats the result with the
     * device locale. If the map holds "%d items" to "%d Artikel", then localize("%d items", 3)
     * returns "3 Artikel"; a key with no entry is used as the format itself.
     */
    public String localize(String format, Object... args) {
        // Use the mapped string for this key when there is one
        String localized = SdkTracker.trackingParams.get(format);
        if (localized != null) {
            format = localized;
        }

        // A format that does not fit the args, or a missing appContext, lands in the catch, which
        // returns the possibly mapped format unformatted: "%d" with a String arg gives back "%d".
        try {
            Locale current = SdkTracker.appContext.getResources().getConfiguration().locale;
            return String.format(current, format, args);
        } catch (Exception ex) {
            DebugLog.logError(this, "getLocalizedString error: " + ex.getMessage() + ", for string: " + format);
            return format;
        }
    }

    public void onStatusChanged(int status) {
    }

    /**
     * Logs an event of the given category, for the log of what led up to an error.
     */
    public void logEvent(EventCategory id, String value) {
        DebugLog.logInfo(this, id + " event: " + value);
    }

    public void onNotificationDataReceived(EventCategory id, String value, Map<String, String> data) {
    }

    public void onError(Exception ex) {
    }

    /**
     * Logs a handled error that should not have happened; the overridable onError hook gets it too.
     */
    public void logException(Exception ex) {
        // onError is called after logging, so an override sees every exception passed here.
        DebugLog.logError(this, "exception: " + ex.getMessage());
        onError(ex);
    }

    /**
     * The app's name, as shown to the member (string resource app_name).
     */
    public String getAppName() {
        return SdkTracker.appContext.getString(StringIds.app_name);
    }

    /**
     * The member support line, as shown in error messages (string resource support_phone_number).
     */
    public String getSupportPhoneNumber() {
        return SdkTracker.appContext.getString(StringIds.support_phone_number);
    }

    /**
     * The address that problem reports go to when the screen names none (string resource
     * support_email).
     */
    public String getSupportEmail() {
        return SdkTracker.appContext.getString(StringIds.support_email);
    }

    /**
     * Tracks a completed login as an analytics event.
     */
    public void onLogin() {
        trackEvent("Login", "Authentication", "");
    }

    /**
     * Forgets the member's session state kept here, at logout: the location helper with the
     * member's last location; the next location update makes a new one.
     */
    public void reset() {
        locationHelper = null;
    }

    public void onResume() {
    }

    public void addIntentExtras(Intent intent, Map<String, String> extras) {
    }

    /**
     * Builds the notification but does not post it. A tap opens cls, or the theme's main activity
     * when cls is null, and extras are added only through the overridable addIntentExtras.
     */
    public Notification buildNotification(String title, String body, Context context, Class cls, Map<String, String> extras, boolean playSound,
                                          String channelID) {

        // The icon comes from SdkTracker.appTheme and not from this object, so appTheme must be
        // set before any call.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(SdkTracker.appTheme.getNotificationIconRes()) // Notification icon
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentTitle(title);

        if (playSound) {
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/phone_ring"));

            // Vibration starts now, while the notification is being built, not when it is shown;
            // the -1 makes the pattern play once.
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(new long[]{100, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500}, -1);
            }
        }

        builder.setCategory(Notification.CATEGORY_ALARM);

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.O && channelID != null) {
            builder.setChannelId(channelID);
        }

        Intent intent = new Intent();

        if (extras != null && extras.size() > 0) {
            addIntentExtras(intent, extras);
        }

        if (cls != null) {
            intent.setClass(context, cls);
        } else {
            // If neither cls nor a theme main activity is available, the intent is left with no
            // target class.
            if (SdkTracker.appTheme != null && SdkTracker.appTheme.getMainActivityClass() != null) {
                intent.setClass(context, SdkTracker.appTheme.getMainActivityClass());
            }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes notifications built for the same activity
        // share one PendingIntent. Extras do not make intents distinct, so the newest build's
        // extras replace those of earlier ones.
        PendingIntent pendingIntent;
        // Android 12 and up require a mutability flag on every PendingIntent, so FLAG_IMMUTABLE is
        // added there.
        if (sdkVersion >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        return notification;
    }

    private void onLocationTaskComplete(Task task, Task task2) {
        // A failed task is dropped without a log. A successful one can still give a null Location
        // when none is known, and that null is passed on to the helper.
        if (task.isSuccessful()) {
            Location location = (Location) task.getResult();
            updateLocation(location);
        }
    }

    public void updateLocation(Location location) {
        if (locationHelper == null) {
            locationHelper = new GeofenceHelper();
        }
        locationHelper.handleLocation(location);
    }

    public void requestLocation() {
        if (locationHelper == null) {
            locationHelper = new GeofenceHelper();
        }

        try {
            // Asks for the last known fix rather than a new one; the result arrives later on the
            // listener, after this method has returned.
            Task task = LocationServices.getFusedLocationProviderClient(SdkTracker.appContext).getLastLocation();
            task.addOnCompleteListener( task1 -> {
                onLocationTaskComplete(task, task1);
            });
        } catch (NoSuchMethodError ex) {

        }
    }

    // Register device for push supervision
    public void registerDeviceInfoForPush() {
        // getToken returns null until a token exists, and in that case the method returns below
        // without retrying.
        final String token = FirebaseInstanceId.getInstance().getToken();
        DebugLog.logInfo(this, "registerDeviceInfoForPush, is sdk: " + SdkUtils.isStubBuild() + " ,has token: " + (token != null));

        if (token == null || SdkTracker.apiConfig == null || SdkUtils.isStubBuild()) {
            DebugLog.logError(this, "registerDeviceInfoForPush, exiting");
            return;
        }

        if (SdkTracker.currentUser == null) {
            DebugLog.logInfo(this, "registerDeviceInfoForPush, exiting: no logged in user");
            return;
        }

        // The POST runs off the calling thread, so this method returns before the result is known
        // and reports it only through the log.
        Thread t = ThreadFactory.Companion.newThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("FirebaseToken", token);

                if ((Boolean) SdkTracker.apiConfig.makeApiCall(ApiClient.HttpMethod.POST, "/push/register",
                        params, false).first) {
                    // Inside the Runnable, this refers to the anonymous Runnable, so these log
                    // lines are tagged with it rather than with SdkHelper.
                    DebugLog.logInfo(this, "registerDeviceInfoForPush: device successfully registered");
                } else {
                    DebugLog.logError(this, "registerDeviceInfoForPush: failed to register device");
                }
            }
        }, "registerDeviceInfoForPush");

        t.start();
    }
}
