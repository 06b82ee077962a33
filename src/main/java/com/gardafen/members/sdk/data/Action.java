package com.gardafen.members.sdk.data;

import java.util.ArrayList;

import geofence.Notification2;
import org.json.JSONException;
import org.json.JSONObject;

import json.JsonUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * This class represents an action.
 */
@Table(name = "actions")
public final class Action extends com.activeandroid.Model {
    public static final String TYPE_KEY = "type";
    public static final String VALUE_KEY = "value";
    public static final String URL_REQUEST_DATA_KEY = "url_request_data";

    public static final String TDActionNavGetGeolocation = "TDActionNavGetGeolocation";
    public static final String TDActionNavShowPlaceholderBubble = "TDActionNavShowPlaceholderBubble";
    public static final String TDActionNavShowHUD = "TDActionNavShowHUD";
    public static final String TDActionNavForwardUrlRequestParams = "TDActionNavForwardUrlRequestParams";
    public static final String TDActionNavForwardActionField = "TDActionNavForwardActionField";
    public static final String TDActionNavHighlightSuggestionChip = "TDActionNavHighlightSuggestionChip";
    public static final String TDActionNavActivateSuggestionChip = "TDActionNavActivateSuggestionChip";
    public static final String TDActionNavDismissDialog = "TDActionNavDismissDialog";
    public static final String TDActionNavDismissDialogAsync = "TDActionNavDismissDialogAsync";
    public static final String TDActionNavCloseModalScreen = "TDActionNavCloseModalScreen";
    public static final String TDActionNavPushViewController = "TDActionNavPushViewController";

    @Column(name = "type")
    public String type;

    @Column(name = "value")
    public String value;

    public ArrayList<String> preNavigation = new ArrayList<>();

    @Column(name = "preNavigation")
    public String dbPreNavigation = "";

    public ArrayList<String> postNavigation = new ArrayList<>();

    @Column(name = "postNavigation")
    public String dbPostNavigation = "";

    @Column(name = "field")
    public FormField field;

    @Column(name = "screen")
    public Screen screen;

    @Column(name = "data")
    public byte[] dbData;

    @Column(name = "notification")
    public Notification2 notification;

    @Column(name = "trackingKey")
    public String trackingKey;

    public JSONObject data;

    @Column(name = "method")
    public String method;

    @Column(name = "needsValidation")
    public boolean needsValidation;

    /**
     * This method will create a deep copy of an action
     *
     * @param screen Screen that action is for
     * @param field form filed that action is for
     * @return Action Copy of the action which will be returned
     */
    public Action deepCopy(Screen screen, FormField field) {
        Action copy = new Action();
        if (this.data != null) {
            try {
                // The data is copied by serializing and re-parsing, so the copy shares no JSON
                // objects with the source; on a parse error the copy's data stays null.
                copy.data = new JSONObject(!(this.data instanceof JSONObject) ? this.data.toString() : JsonUtils.toJsonString(this.data));
            } catch (JSONException ignored) {
            }
        }
        copy.needsValidation = this.needsValidation;
        copy.type = this.type;
        copy.value = this.value;
        // The navigation lists are copied as new lists, so edits to the copy do not reach the
        // source.
        copy.preNavigation = new ArrayList<>(this.preNavigation);
        copy.postNavigation = new ArrayList<>(this.postNavigation);
        copy.trackingKey = this.trackingKey;
        copy.method = this.method;
        copy.field = field;
        copy.screen = screen;
        // The notification reference is shared, not copied.
        copy.notification = this.notification;
        return copy;
    }

    /**
     * This method checks whether the action is a network related action
     *
     * @return boolean If the action is a network related action or not
     */
    public boolean isNetworkAction() {
        // Throws if type is null; only the "url" and "alert_url" types count as network actions.
        return type.equals("url") || type.equals("alert_url");
    }

    /**
     * This method is used for action tracking
     *
     * @return boolean If the action has a tracking key or not
     */
    public boolean shouldTrackAction() {
        // An empty tracking key counts as absent.
        return this.trackingKey != null && !this.trackingKey.isEmpty();
    }

    @Override
    public String toString() {
        return "Action{" +
                "type='" + type + '\'' +
                ", value='" + value + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
