/*
 * Collects analytics for the SDK and sends them to a Piwik tracker, and holds the SDK's shared
 * static state: fonts, brand colors, sizes, the app context, the current user and the API client.
 * The tracker is built lazily from the API base URL and a site id resource. Every send goes
 * through getTracker, so nothing is sent while the tracker can't be built. Page and plain events
 * get the fixed, custom and user dimensions from buildTrackingRequest. Screen and action events
 * are configured by the server's JSON and go through trackPiwikEvent, which keeps its own map of
 * dimensions across events. SdkRegistry.initSdk must set appContext and screenManager before fonts
 * are loaded or events are tracked.
 */
package com.gardafen.members.sdk;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.gardafen.members.sdk.api.ApiClient;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;

import app.accessibility.BuildInfo;
import app.base.BaseScreen;
import app.res.AnimIds;
import app.res.DataStore;
import app.res.ViewIds;
import app.ui.BackgroundTaskManager;
import app.ui.CalendarFlowEvent;
import app.util.DebugLog;
import app.ui.FormElement;
import app.ui.LocationHelper;
import app.ui.PiwikEvent;
import app.ui.SdkUtils;
import app.ui.ViewAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.piwik.sdk.Piwik;
import org.piwik.sdk.Tracker;
import org.piwik.sdk.TrackerBuilder;
import org.piwik.sdk.extra.TrackHelper;

public final class SdkTracker {
    /**
     * Dimensions set through setCustomDimension, keyed by Piwik dimension id and added to every
     * page and plain event.
     */
    private static final Map<Integer, String> customDimensions = new HashMap<Integer, String>();
    /**
     * Dimensions of screen and action events. They stay across events and are sent again with each
     * one until an event asks to clear them.
     */
    private static final Map<Integer, String> eventDimensions = new HashMap<Integer, String>();
    public static User currentUser = null;
    public static View rootView = null;
    public static boolean trackingEnabled = true;
    public static Typeface fontLight = null;
    public static Typeface fontLightItalic;
    public static Typeface fontRegular;
    public static Typeface fontItalic;
    public static Typeface fontMedium;
    public static Typeface fontMediumItalic;
    public static Typeface fontBold;
    public static Typeface fontBoldItalic;
    static ApiResponse lastResponse = null;
    public static Integer colorId = null;
    public static Integer spacingId = null;
    public static Integer minTextSizeId = null;
    public static Integer maxTextSizeId = null;
    public static Integer iconId = null;
    /**
     * Brand colors from the settings answer (SettingsTask); null until it set them, so the theme's
     * colors are used.
     */
    public static Integer primaryColor = null;
    public static Integer secondaryColor = null;
    public static Integer tertiaryColor = null;
    public static Integer errorColor = null;
    public static Integer errorTextColor = null;
    public static HashMap<String, String> trackingParams = new HashMap<String, String>();
    public static Tracker piwikTracker = null;
    static int sessionCounter = 0;
    static Integer cachedDimension = null;
    public static boolean isRooted;
    public static String currentScreenName;
    public static float defaultFontScale = -1;
    public static float baseFontSize = 0;
    public static float currentFontSize = 0;
    public static BackgroundTaskManager fieldRegistry;
    public static int lastScreenId = -1;
    public static long lastEventTime = -1;
    public static DataManager settings = null;
    public static ApiClient apiConfig = null;
    public static DataStore screenManager = null;
    public static SdkHelper appTheme = null;
    public static boolean isTablet = false;
    public static boolean debugMode;
    /**
     * Gives each field view an automation id ("_Type_name"), for UI tests.
     */
    public static boolean isTestBuild = false;
    /**
     * Shows pharmacies as a list instead of the map, as when a screen reader is on.
     */
    public static boolean forceListMode = false;
    /**
     * The time window, in ms, over which a swipe's velocity is measured; FlingVelocityTracker keeps
     * the touch samples of the last 100 ms.
     */
    public static float velocityFactor = 100f;
    public static boolean isFormActive;
    public static boolean initialized = false;
    public static Context appContext = null;
    private static SdkTracker instance = null;
    /**
     * Size of the base dimension in px; 0 means it has not been read yet.
     */
    private static int cachedDimensionPx = 0;
    public int instanceId;

    /**
     * Each new instance replaces the shared one that getSharedTracker returns.
     */
    public SdkTracker() {
        instance = this;
    }

    /**
     * Looks up action.data.actionTracking[event key]. A missing object at either level sends
     * nothing, because trackPiwikEvent returns on null.
     */
    public static void trackAction(Action action, CalendarFlowEvent event,
                                   BaseScreen baseScreen) {
        if (action.data == null) {
            return;
        }

        JSONObject trackingItem = action.data.optJSONObject("actionTracking");
        if (trackingItem == null) {
            return;
        }

        String eventKey = event.getKey();
        JSONObject eventJson = trackingItem.optJSONObject(eventKey);
        trackPiwikEvent(eventJson, "actionTrigger", event.toString(), baseScreen.fieldViews);
    }

    /**
     * Sends the tracking events queued so far.
     */
    public static void flushTracker() {
        // Builds the tracker if needed; when it can't be built, nothing is sent.
        Tracker tracker = getTracker();

        if (tracker != null) {
            tracker.dispatch();
        }
    }

    public static SdkTracker getSharedTracker() {
        if (instance == null) {
            instance = new SdkTracker();
        }
        return instance;
    }

    /**
     * While MainActivity.instance is null the value stays 0, and the load is tried again on the
     * next call.
     */
    public static int getDimensionPx() {
        if (cachedDimensionPx == 0) {
            loadDimensionPx();
        }
        return cachedDimensionPx;
    }

    /**
     * Builds a comma-separated, alphabetically sorted list of device feature flags for dimension
     * 3. For example, geofencing enabled and allowed, location permission and a font scale of 1.2
     * give "font_size_1.20, geofencing, location".
     */
    public static String getTrackingDimensions() {
        List<String> trackingParams = new ArrayList<>();
        SdkConfig config = SdkConfig.Companion.getInstance();
        boolean isGeoenabled = config.isGeofencingEnabled();
        boolean isGeofenceEnabled = config.isGeofencingAllowed();

        // Geofencing is reported only when it is both enabled and allowed.
        if (isGeoenabled && isGeofenceEnabled) {
            trackingParams.add("geofencing");
        }

        if (currentUser != null && currentUser.hasBiometricsEnabled()) {
            trackingParams.add("fingerprint");
        }

        if (LocationHelper.hasLocationPermission(appContext)) {
            trackingParams.add("location");
        }

        if (isRooted) {
            trackingParams.add("root");
        }

        if (isVoiceAssistantEnabled()) {
            trackingParams.add("voice_assistant");
        }

        // The font entry is always added. A currentFontSize of 18 over a baseFontSize of 15 gives
        // 1.2, formatted to two decimals with the default locale as "font_size_1.20".
        float fontScale = currentFontSize / baseFontSize;
        trackingParams.add("font_size_" + String.format("%.2f", fontScale));

        // Sorting makes the text the same for the same flags, whatever order they were added in;
        // the brackets from toString are then stripped.
        Collections.sort(trackingParams);
        return trackingParams.toString().replace("[", "").replace("]", "");
    }

    public static String getTrackerSession() {
        // The visitor id of the Piwik tracker, or null when the tracker can't be built.
        Tracker tracker = getTracker();
        if (tracker != null) {
            return tracker.getVisitorId();
        }

        return null;
    }

    /**
     * Synchronized so the tracker is built only once. A failure leaves piwikTracker null, so the
     * next call tries again.
     */
    private static synchronized Tracker getTracker() {
        if (piwikTracker != null) {
            return piwikTracker;
        }

        try {
            String baseUrl = ApiClient.baseUrl;

            // Ensures exactly one slash between the base URL and the tracker path, so a base
            // ending in "api" gets "api/piwik/piwik.php".
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }
            baseUrl += "piwik/piwik.php";

            int siteId = appContext.getResources().getInteger(AnimIds.piwikSiteId);
            DebugLog.logInfo(SdkTracker.class, "setting piwik , url:" + baseUrl + " ,siteId: " + siteId);
            piwikTracker = new TrackerBuilder(baseUrl, siteId, "Android Tracker")
                    .build(Piwik.getInstance(appContext));

            return piwikTracker;
        } catch (Exception e) {
            // Any exception here is logged and null is returned.
            DebugLog.logError(SdkTracker.class, "Piwik url is malformed: " + e);
        }

        return null;
    }

    public static boolean isVoiceAssistantEnabled() {
        // Before appContext is set, the assistant is reported as off.
        if (appContext == null) {
            return false;
        }

        return BuildInfo.isVoiceAssistantActive(appContext);
    }

    /**
     * Needs appContext to be set. Each typeface is read from the assets once and kept for later
     * calls.
     */
    public static void loadFonts() {
        if (fontLight == null) {
            fontLight = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light.ttf");
        }
        if (fontLightItalic == null) {
            fontLightItalic = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light Italic.ttf");
        }
        if (fontRegular == null) {
            fontRegular = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra.ttf");
        }
        if (fontItalic == null) {
            fontItalic = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Italic.ttf");
        }
        if (fontMedium == null) {
            fontMedium = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium.ttf");
        }
        if (fontMediumItalic == null) {
            fontMediumItalic = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium Italic.ttf");
        }
        if (fontBold == null) {
            fontBold = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold.ttf");
        }
        if (fontBoldItalic == null) {
            fontBoldItalic = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold Italic.ttf");
        }

    }

    /**
     * The screen's screenTracking data is keyed by the view action's key. A missing or non-object
     * value sends nothing, since instanceof is also false for null.
     */
    public static void trackScreen(Screen screen, ViewAction viewAction, BaseScreen baseScreen) {
        Object screenTrackingObject = SdkUtils.getScreenDataValue(screen, "screenTracking");

        if (!(screenTrackingObject instanceof JSONObject)) {
            return;
        }

        JSONObject screenTracking = (JSONObject) screenTrackingObject;
        JSONObject viewJson = screenTracking.optJSONObject(viewAction.getKey());
        trackPiwikEvent(viewJson, "screenTrigger", viewAction.toString(), baseScreen.fieldViews);
    }

    /**
     * Adds the user's server-given tracking data as dimensions: each key that parses to a
     * dimension id other than -1, with a non-null value, is sent as text. Any error while parsing
     * stops the loop quietly and keeps the dimensions already added.
     */
    private static void addTrackingData(TrackHelper request) {
        if (currentUser == null || currentUser.trackingData == null) {
            return;
        }
        try {
            JSONObject values = new JSONObject(currentUser.trackingData);
            for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                String key = it.next();
                int dimensionId = SdkUtils.parseIntOrDefault(key);
                Object value = values.opt(key);

                if (dimensionId != -1 && value != null) {
                    request.dimension(dimensionId, value.toString());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Dimensions 2, 3 and 4 carry the platform, the feature list and the package name; custom
     * dimensions and user tracking data follow.
     */
    private static TrackHelper buildTrackingRequest() {
        TrackHelper request = TrackHelper.track()
                .dimension(2, "android")
                .dimension(3, getTrackingDimensions())
                .dimension(4, appContext.getPackageName());

        for (int dimensionId : customDimensions.keySet()) {
            String value = customDimensions.get(dimensionId);
            request.dimension(dimensionId, value);
        }

        addTrackingData(request);

        return request;
    }

    static void trackEvent(String type, String category, String event) {
        // Needs screenManager to be set, as SdkRegistry.initSdk does.
        screenManager.getUser();
        Tracker tracker = getTracker();

        if (tracker != null) {
            TrackHelper request = buildTrackingRequest();
            // The type becomes the Piwik action and the event text its name: trackEvent("tap",
            // "menu", "open") sends category menu, action tap and name open.
            request.event(category, type).name(event).with(tracker);
        }
    }

    /**
     * Sends one server-configured event; piwikEventSection.piwikEvent gives its category, action,
     * name and dimensions. A dimension with a literal value uses that value. Otherwise, a
     * dimension with a field name takes the current value of that field's view, if the view is a
     * FormElement and the value isn't null. Values go into the static eventDimensions, so they are
     * sent with later events too, until an event has clearDimensions set.
     */
    private static void trackPiwikEvent(JSONObject piwikEventSection, String eventValue, String eventName,
                                       HashMap<String, View> allViews) {
        if (piwikEventSection == null) {
            return;
        }

        JSONObject piwikEventJSON = piwikEventSection.optJSONObject("piwikEvent");
        if (piwikEventJSON == null) {
            return;
        }

        PiwikEvent piwikEvent = PiwikEvent.PiwikEventParser.fromJson(piwikEventJSON);
        DebugLog.logInfo(SdkTracker.class, eventValue + ": " + eventName + ", event: " + piwikEvent);

        TrackHelper request = TrackHelper.track();

        Tracker tracker = getTracker();
        // Checked before any dimension is stored, so when there is no tracker this event's
        // dimensions are not kept either.
        if (tracker == null) {
            return;
        }

        for (PiwikEvent.PiwikDimension dimension : piwikEvent.getDimensions()) {
            if (!dimension.getValue().isEmpty()) {
                eventDimensions.put(dimension.getId(), dimension.getValue());
                DebugLog.logInfo(SdkTracker.class, "piwik event. Setting event value dimension id: " + dimension.getId() + ", value: " + dimension.getValue());
            } else if (!dimension.getFieldName().isEmpty()) {
                View foundView = allViews.get(dimension.getFieldName());
                if (foundView instanceof FormElement) {
                    FormElement element = (FormElement) foundView;
                    Object fieldValue = element.getFieldValue();
                    if (fieldValue != null) {
                        eventDimensions.put(dimension.getId(), fieldValue.toString());
                        DebugLog.logInfo(SdkTracker.class, "piwik event. Setting event fieldValue dimension id: " + dimension.getId() + ", value: " + fieldValue.toString());
                    }

                }
            }
        }

        // Every kept dimension is sent, including ones stored by earlier events.
        for (int dimensionId : eventDimensions.keySet()) {
            String value = eventDimensions.get(dimensionId);
            request.dimension(dimensionId, value);
        }

        request.event(piwikEvent.getCategory(), piwikEvent.getAction())
                .name(piwikEvent.getEvent())
                .with(tracker);

        // Cleared only after sending, so this event still carries them.
        if (piwikEvent.getClearDimensions()) {
            eventDimensions.clear();
        }
    }

    static void trackPage(String path) {
        screenManager.getUser();
        Tracker tracker = getTracker();

        if (tracker != null) {
            TrackHelper request = buildTrackingRequest();
            request.screen(path).with(tracker);
        }
    }

    /**
     * Always returns true, even when no activity exists and nothing is read.
     */
    public static boolean loadDimensionPx() {
        if (MainActivity.instance != null) {
            cachedDimensionPx = MainActivity.instance.getResources().getDimensionPixelSize(ViewIds.baseDimension);
        }
        return true;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * The corner radius of a button without its own, in px: 4 dp, as for the other field views.
     */
    public static float getDefaultCornerRadius() {
        // A display density of 3.0, for example, gives 12 px.
        return 4f * appContext.getResources().getDisplayMetrics().density;
    }

    /**
     * A later value for the same index replaces the earlier one and is used by every following
     * page and plain event.
     */
    public static void setCustomDimension(int index, String value) {
        customDimensions.put(index, value);
    }
}
