/*
 * Turns one server JSON answer into lists of screens, fields, actions and errors, plus the
 * authentication, member and pharmacy data. It passes side effects on while parsing: login data to
 * the API client, the member to User, campaigns and screen options to the data store, and the
 * unread count to the badge. The constructor runs every parser. For a MainActivity, it then posts
 * onApiResponse to the main layout's view, so the activity gets the finished object later on the
 * UI thread.
 */
package com.gardafen.members.sdk.api;

import android.util.Pair;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.MainActivity2;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;

import app.util.DebugLog;
import app.ui.ScreenParser;
import app.ui.SdkUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a server response. Field parsing goes first; parseScreens runs next, and the activity
 * callback is scheduled once the constructor has set every field.
 */
public final class ApiResponse {
    public ArrayList<Screen> screens = new ArrayList<>();
    public ArrayList<FormField> fields = new ArrayList<>();
    public ArrayList<ApiCallback> errors = new ArrayList<>();
    public ArrayList<Action> actions = new ArrayList<>();
    public JSONObject authentication;
    public JSONObject member;
    public JSONArray pharmacies;
    public JSONObject responseData;
    public JSONObject responseJson;
    public JSONObject hiddenFields;
    public SoftReference softCache;
    private MainActivity2 activity;
    public String redirectUrl;
    public boolean showScreens;

    public ApiResponse(MainActivity2 act, JSONObject response) {
        // Set even for a null response, which leaves every list empty and the activity null, and
        // posts no callback.
        softCache = new SoftReference<>(null);

        if (response == null) {
            return;
        }

        // Both must be set before parsing: the parsers read responseJson, and parseScreens asks
        // the activity for the screen identifier.
        this.activity = act;
        this.responseJson = response;

        // Screens are parsed before errors, response data and showScreens are set. The callback
        // is posted at the end of this constructor, so every field is set before onApiResponse
        // is called.
        parseFields();
        parseScreens();
        parseActions();

        hiddenFields = response.optJSONObject("hidden_fields");
        parseErrors(response);
        parseResponseData(act, response);

        if (null != this.responseData && this.responseData.has("unviewed_messages") && act instanceof MainActivity) {
            // A missing or non-numeric count gives 0.
            int unviewedMessages = this.responseData.optInt("unviewed_messages", 0);
            ((MainActivity) act).unreadBadgeController.setUnviewedCount(unviewedMessages);
        }

        // A missing key gives false.
        this.showScreens = response.optBoolean("show_screens");

        // Only a MainActivity is notified; other activity types get no callback.
        if (activity instanceof MainActivity) {
            final MainActivity coreActivity = (MainActivity) activity;
            coreActivity.mainLayoutContainer.post(() -> notifyResponse(coreActivity));
        }
    }

    private void parseActions() {
        JSONArray actions = responseJson.optJSONArray("actions");
        if (actions == null) {
            return;
        }

        for (int i = 0; i < actions.length(); i++) {
            JSONObject actionJson = actions.optJSONObject(i);
            if (actionJson == null) {
                continue;
            }

            this.actions.add(ScreenParser.parseStandaloneAction(actionJson));
        }
    }

    private void handleAuthentication(final MainActivity2 activity, JSONObject authData) {
        if (authData == null) {
            return;
        }

        // A first value other than -1 is taken as an error: its text is shown on the UI thread and
        // authentication stays null. Otherwise the object is kept.
        final Pair<Integer, String> parsed = ApiClient.parseErrorResponse(authData);
        if (parsed.first != -1) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showError(parsed.second);
                }
            });
        } else {
            authentication = authData;
        }
    }

    private void parseResponseData(final MainActivity2 activity, JSONObject response) {
        this.responseData = response.optJSONObject("response_data");
        if (this.responseData == null) {
            return;
        }

        handleAuthentication(activity, this.responseData.optJSONObject("authentication"));
        // Only accepted authentication reaches the API client, which must exist at this point.
        if (this.authentication != null) {
            SdkTracker.apiConfig.handleLoginResponse(this.authentication);
        }

        this.member = this.responseData.optJSONObject("member");
        // primary_member wins whenever the key is present, even if its value isn't an object,
        // which leaves member null.
        if (this.responseData.has("primary_member")) {
            this.member = this.responseData.optJSONObject("primary_member");
        }
        // The member of the answer (a login, a logged-in download) becomes the current user.
        User.createUserWithData(this.member);

        this.pharmacies = this.responseData.optJSONArray("pharmacies");
        // The campaigns of the location alerts, with their geofences and notifications.
        SdkTracker.screenManager.readCampaignsJson(this.responseData);
    }

    /**
     * Each entry, turned into text by optString, becomes an ApiCallback with code 4000.
     */
    private void parseErrors(JSONObject response) {
        JSONArray errorsJson = response.optJSONArray("errors");
        if (errorsJson == null) {
            return;
        }
        for (int i = 0; i < errorsJson.length(); i++) {
            String err = errorsJson.optString(i);
            if (err != null) {
                this.errors.add(new ApiCallback(4000, err));
            }
        }
    }

    private void parseFields() {
        JSONArray fieldsArray = responseJson.optJSONArray("fields");
        // An empty array is skipped like a missing one, leaving fields empty.
        if (fieldsArray == null || fieldsArray.length() == 0) {
            return;
        }

        ScreenParser.parseFields(this.fields, fieldsArray, false, null, null);
    }

    private void parseScreens() {
        JSONArray screensJson = responseJson.optJSONArray("screens");
        // A missing array is handled as an empty one, so mergeScreenOptions still runs, with an
        // empty list.
        if (screensJson == null) {
            screensJson = new JSONArray();
        }

        for (int i = 0; i < screensJson.length(); i++) {
            JSONObject screenJson = screensJson.optJSONObject(i);
            Screen laAppScreen = null;
            if (screenJson != null) {
                // Screens are parsed against the activity's current screen identifier, read as a
                // number.
                String identifier = activity == null ? "" : activity.getScreenIdentifier();
                laAppScreen = ScreenParser.parseScreen(screenJson, null,
                        SdkUtils.parseIntOrDefault(identifier));
            }
            // Entries that aren't objects, or that the parser returns null for, are dropped.
            if (laAppScreen != null) {
                String actionLog;
                if (null != laAppScreen.action) {
                    actionLog = " action: " + laAppScreen.action.type + " : " + laAppScreen.action.value;
                } else {
                    actionLog = "[no screen action]";
                }

                DebugLog.logInfo(this, " received screen: " + laAppScreen.name +
                        " | " + laAppScreen.identifier +
                        " | " + laAppScreen.osController +
                        " | " + actionLog +
                        " | " + laAppScreen.hashCode
                );
                screens.add(laAppScreen);
            }
        }

        SdkTracker.screenManager.mergeScreenOptions(this.screens);
    }

    /**
     * Runs on the UI thread through the post made in the constructor.
     */
    private void notifyResponse(final MainActivity coreActivity) {
        coreActivity.onApiResponse(this);
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public boolean hasActions() {
        return (actions.size() > 0);
    }

    public boolean hasAuthentication() {
        return this.authentication != null;
    }

    public boolean hasErrors() {
        return (this.errors.size() > 0);
    }

    public boolean hasFields() {
        return (this.fields.size() > 0);
    }

    public boolean hasMember() {
        return this.member != null;
    }

    public boolean hasScreens() {
        return (this.screens.size() > 0);
    }

    public boolean shouldShowScreens() {
        // True only when the server asks for screens and at least one was parsed.
        return this.showScreens && hasScreens();
    }

    @Override
    public String toString() {
        return "URLResponse{" +
                "responseJSON=" + this.responseJson +
                '}';
    }
}
