package com.gardafen.members.sdk

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's settings and state that outlive the process: kept in the app's shared preferences
 * "gardafen_sdk_config". Needs SdkTracker.appContext, which SdkRegistry sets at start.
 */
class SdkConfig private constructor(private val prefs: SharedPreferences) {

    /** Set once the first background download finished for the current locale. */
    var initialized: Boolean
        get() = prefs.getBoolean(KEY_INITIALIZED, false)
        set(value) = prefs.edit().putBoolean(KEY_INITIALIZED, value).apply()

    /** The locale ("en_us") that the downloaded screens and translations are for. */
    var locale: String?
        get() = prefs.getString(KEY_LOCALE, null)
        set(value) = prefs.edit().putString(KEY_LOCALE, value).apply()

    /** When the initialization download finished, in ms; -1 before that. */
    var lastUpdated: Long
        get() = prefs.getLong(KEY_LAST_UPDATED, -1L)
        set(value) = prefs.edit().putLong(KEY_LAST_UPDATED, value).apply()

    /**
     * The API server picked on the server switch screen; when set, ApiClient uses it instead of
     * the one of the string resources.
     */
    var serverUrl: String?
        get() = prefs.getString(KEY_SERVER_URL, null)
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value).apply()

    /**
     * -1 when never set.
     */
    var lastLoginTime: Long
        get() = prefs.getLong(KEY_LAST_LOGIN_TIME, -1L)
        set(value) = prefs.edit().putLong(KEY_LAST_LOGIN_TIME, value).apply()

    /**
     * -1 when never set.
     */
    var lastRefreshTime: Long
        get() = prefs.getLong(KEY_LAST_REFRESH_TIME, -1L)
        set(value) = prefs.edit().putLong(KEY_LAST_REFRESH_TIME, value).apply()

    /**
     * -1 when never set.
     */
    var lastActiveTime: Long
        get() = prefs.getLong(KEY_LAST_ACTIVE_TIME, -1L)
        set(value) = prefs.edit().putLong(KEY_LAST_ACTIVE_TIME, value).apply()

    /** The same value as lastBackgroundDownloadTime: -1 lets the next start download again. */
    var lastBackgroundTime: Long
        get() = lastBackgroundDownloadTime()
        set(value) = setLastBackgroundDownloadTime(value)

    /** A deep link waiting for its screen (the link's JSON params); null when there is none. */
    fun getPendingDeepLink(): String? = prefs.getString(KEY_PENDING_DEEP_LINK, null)

    /**
     * Storing null removes the key, so getPendingDeepLink returns null afterwards.
     */
    fun setPendingDeepLink(url: String?) {
        prefs.edit().putString(KEY_PENDING_DEEP_LINK, url).apply()
    }

    /** When the last background screens download ran, in ms; -1 when it never ran. */
    fun lastBackgroundDownloadTime(): Long = prefs.getLong(KEY_LAST_BACKGROUND_DOWNLOAD, -1L)

    /**
     * -1 makes the next start download again, the same as never having run.
     */
    fun setLastBackgroundDownloadTime(time: Long) {
        prefs.edit().putLong(KEY_LAST_BACKGROUND_DOWNLOAD, time).apply()
    }

    /**
     * Off unless it was turned on.
     */
    fun isDemoModeEnabled(): Boolean = prefs.getBoolean(KEY_DEMO_MODE, false)

    fun setDemoModeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_DEMO_MODE, enabled).apply()
    }

    /** Whether the back-gesture tip was shown already. */
    fun hasSeenBackTip(): Boolean = prefs.getBoolean(KEY_SEEN_BACK_TIP, false)

    fun setHasSeenBackTip(seen: Boolean) {
        prefs.edit().putBoolean(KEY_SEEN_BACK_TIP, seen).apply()
    }

    /** Whether the member let visits be put on the calendar. */
    var isCalendarPromptAccepted: Boolean
        get() = prefs.getBoolean(KEY_CALENDAR_PROMPT_ACCEPTED, false)
        set(value) = prefs.edit().putBoolean(KEY_CALENDAR_PROMPT_ACCEPTED, value).apply()

    /** The member's location alerts switch. */
    var isLocationEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOCATION_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_LOCATION_ENABLED, value).apply()

    /** Whether location tracking may run at all; on unless turned off. */
    var isTrackingEnabled: Boolean
        get() = prefs.getBoolean(KEY_TRACKING_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_TRACKING_ENABLED, value).apply()

    /**
     * Off unless it was turned on.
     */
    var isGeofencingEnabled: Boolean
        get() = prefs.getBoolean(KEY_GEOFENCING_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_GEOFENCING_ENABLED, value).apply()

    /**
     * Off unless it was turned on.
     */
    var isGeofencingAllowed: Boolean
        get() = prefs.getBoolean(KEY_GEOFENCING_ALLOWED, false)
        set(value) = prefs.edit().putBoolean(KEY_GEOFENCING_ALLOWED, value).apply()

    /** The consultation whose status the waiting room polls. */
    var consultationId: Long
        get() = prefs.getLong(KEY_CONSULTATION_ID, -1L)
        set(value) = prefs.edit().putLong(KEY_CONSULTATION_ID, value).apply()

    /** Its last known status ("Requested", "Completed" …). */
    var consultStatus: String?
        get() = prefs.getString(KEY_CONSULT_STATUS, null)
        set(value) = prefs.edit().putString(KEY_CONSULT_STATUS, value).apply()

    /** When the status polling started, in ms; the time limit counts from here. */
    var pollingStartMillis: Long
        get() = prefs.getLong(KEY_POLLING_START, -1L)
        set(value) = prefs.edit().putLong(KEY_POLLING_START, value).apply()

    /** When the status was last polled, in ms; -1 to poll at once. */
    var lastPollTime: Long
        get() = prefs.getLong(KEY_LAST_POLL_TIME, -1L)
        set(value) = prefs.edit().putLong(KEY_LAST_POLL_TIME, value).apply()

    /** Seconds between polls while the app or the visit is in front. */
    var foregroundInterval: Int
        get() = prefs.getInt(KEY_FOREGROUND_INTERVAL, 20)
        set(value) = prefs.edit().putInt(KEY_FOREGROUND_INTERVAL, value).apply()

    /** Seconds between polls while both are in the background. */
    var backgroundInterval: Int
        get() = prefs.getInt(KEY_BACKGROUND_INTERVAL, 40)
        set(value) = prefs.edit().putInt(KEY_BACKGROUND_INTERVAL, value).apply()

    /** Minutes of background polling after which it stops. */
    var maxPollingTime: Int
        get() = prefs.getInt(KEY_MAX_POLLING_TIME, 120)
        set(value) = prefs.edit().putInt(KEY_MAX_POLLING_TIME, value).apply()

    /** Factor by which the interval grows after a failed poll. */
    var failureCoefficient: Float
        get() = prefs.getFloat(KEY_FAILURE_COEFFICIENT, 3f)
        set(value) = prefs.edit().putFloat(KEY_FAILURE_COEFFICIENT, value).apply()

    /**
     * These names are what is stored on the device; renaming one loses the value already saved
     * under it. Setters use apply(): the value reads back at once in this process while the disk
     * write runs later.
     */
    companion object {
        private const val PREFS_NAME = "gardafen_sdk_config"
        private const val KEY_INITIALIZED = "initialized"
        private const val KEY_LOCALE = "locale"
        private const val KEY_LAST_UPDATED = "last_updated"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_LAST_LOGIN_TIME = "last_login_time"
        private const val KEY_LAST_REFRESH_TIME = "last_refresh_time"
        private const val KEY_LAST_ACTIVE_TIME = "last_active_time"
        private const val KEY_PENDING_DEEP_LINK = "pending_deep_link"
        private const val KEY_LAST_BACKGROUND_DOWNLOAD = "last_background_download_time"
        private const val KEY_DEMO_MODE = "demo_mode_enabled"
        private const val KEY_SEEN_BACK_TIP = "has_seen_back_tip"
        private const val KEY_CALENDAR_PROMPT_ACCEPTED = "calendar_prompt_accepted"
        private const val KEY_LOCATION_ENABLED = "location_enabled"
        private const val KEY_TRACKING_ENABLED = "tracking_enabled"
        private const val KEY_GEOFENCING_ENABLED = "geofencing_enabled"
        private const val KEY_GEOFENCING_ALLOWED = "geofencing_allowed"
        private const val KEY_CONSULTATION_ID = "consultation_id"
        private const val KEY_CONSULT_STATUS = "consult_status"
        private const val KEY_POLLING_START = "polling_start_millis"
        private const val KEY_LAST_POLL_TIME = "last_poll_time"
        private const val KEY_FOREGROUND_INTERVAL = "foreground_interval"
        private const val KEY_BACKGROUND_INTERVAL = "background_interval"
        private const val KEY_MAX_POLLING_TIME = "max_polling_time"
        private const val KEY_FAILURE_COEFFICIENT = "failure_coefficient"

        // Volatile so that a thread reading outside the lock sees a fully built instance.
        @Volatile
        private var instance: SdkConfig? = null

        /** The one config of the process. */
        @JvmStatic
        fun getInstance(): SdkConfig =
            instance ?: synchronized(this) {
                // Checked again inside the lock so that two threads racing here build only one
                // instance.
                instance ?: SdkConfig(
                    SdkTracker.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ).also { instance = it }
            }
    }
}
