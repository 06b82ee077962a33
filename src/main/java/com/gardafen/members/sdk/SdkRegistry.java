/*
 * Keeps one process-wide SdkRegistry, and its first creation fills SdkTracker's shared static
 * state: the data store, the application context, the fonts, the tablet flag and the data manager.
 * The other static methods read settings and callbacks from a private holder class. isRegistered
 * checks SdkTracker's API client and current user. The nested interfaces are the callback types
 * those getters return.
 */
package com.gardafen.members.sdk;

import android.content.Context;
import android.view.View;

import com.gardafen.members.sdk.data.DataManager;

import java.util.HashMap;

import app.res.BoolResources;
import app.res.DataStore;

public final class SdkRegistry {
    private static SdkRegistry instance = null;
    private RegistrationStatus status = RegistrationStatus.TDRegistrationStatusUnknown;
    private Context context = null;

    private SdkRegistry(Context ctx) {
        this.context = ctx;
    }

    /**
     * Synchronized so two threads can't both create the registry. Only the first call builds it
     * and runs initSdk; later calls return it and ignore their context argument.
     */
    public static synchronized SdkRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new SdkRegistry(context.getApplicationContext());
            initSdk(context.getApplicationContext());
        }
        return instance;
    }

    private static void initSdk(Context context) {
        Context ctx = context.getApplicationContext();
        // With no application context nothing is set, so SdkTracker's context, fonts and settings
        // stay unset.
        if (ctx == null) {
            return;
        }
        // An existing data store is kept, so running this again doesn't drop its state.
        if (SdkTracker.screenManager == null) {
            SdkTracker.screenManager = new DataStore();
        }
        // The context must be stored before loadFonts, which reads the font files from
        // SdkTracker.appContext's assets.
        SdkTracker.appContext = ctx;
        SdkTracker.loadFonts();
        SdkTracker.isTablet = ctx.getResources().getBoolean(BoolResources.isTablet);
        SdkTracker.settings = DataManager.getInstance();
    }

    public static String getApiKey() {
        return SdkSettings.apiKey;
    }

    public static String getAppVersion() {
        return SdkSettings.appVersion;
    }

    public static String getUserId() {
        return SdkSettings.userId;
    }

    public static StatusCallback getStatusCallback() {
        return SdkSettings.statusCallback;
    }

    public static ResultCallback getResultCallback() {
        return SdkSettings.resultCallback;
    }

    public static ViewCallback getViewCallback() {
        return SdkSettings.viewCallback;
    }

    public static MapCallback getMapCallback() {
        return SdkSettings.mapCallback;
    }

    public static boolean isDebugEnabled() {
        return SdkSettings.debugEnabled;
    }

    /**
     * Registered means the API client and a current user both exist and the client holds either a
     * JWT token or basic-auth credentials; either one alone is enough.
     */
    public static boolean isRegistered() {
        if ((SdkTracker.apiConfig == null) ||
            (SdkTracker.currentUser == null)) {
            return false;
        }
        return (SdkTracker.apiConfig.jwtToken != null) ||
                (SdkTracker.apiConfig.basicAuth != null);
    }

    public enum RegistrationStatus {
        TDRegistrationStatusUnknown,
        TDRegistrationStatusNotRegistered,
        TDRegistrationStatusNotValid,
        TDRegistrationStatusRegistered
    }

    public interface MapCallback {
        void onMapResult(HashMap<String, String> data);
    }

    public interface ResultCallback {
        void onResult(HashMap data);
    }

    public interface StatusCallback {
        void onStatusChanged(String registrationStatus, boolean success);
    }

    public interface ViewCallback {
        void onFieldValue(View view, float[] coordinates);
    }

    /**
     * Static holder read by the outer getters; its fields are null or false until they are
     * assigned.
     */
    private static class SdkSettings {
        private static StatusCallback statusCallback;
        private static ResultCallback resultCallback;
        private static ViewCallback viewCallback;
        private static MapCallback mapCallback;
        private static boolean debugEnabled;
        private static String apiKey;
        private static String userId;
        private static String appVersion;
    }
}
