/*
 * Turns a form field's header JSON into a subtitle, a title, a list of action buttons and a list
 * of message details, keeping the raw object and the owning field. The constructor reads the two
 * strings, then passes the two arrays to parseActions and parseMessageDetails, which build
 * ConsultationAction and MessageDetail objects entry by entry and log and skip any entry that is
 * not a JSON object.
 */
package com.gardafen.members.sdk.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DebugLog;
import app.ui.ScreenParser;

public final class FieldData2 {

    public String headerSubtitle;
    public String headerTitle;
    public ArrayList<ConsultationAction> actions;
    public ArrayList<MessageDetail> details;
    public FormField field;
    public JSONObject rawFieldData;

    public FieldData2() {}

    /**
     * With a null form field the object is left empty: every member stays null, including
     * rawFieldData.
     */
    public FieldData2(final JSONObject theFieldData, final FormField theFormField) {
        if (theFormField == null) {
            return;
        }
        rawFieldData = theFieldData;
        field = theFormField;
        // optString gives an empty string, not null, when a header key is missing.
        headerSubtitle = theFieldData.optString("header_subtitle");
        headerTitle = theFieldData.optString("header_title");
        actions = parseActions(theFieldData.optJSONArray("header_action_fields"));
        details = parseMessageDetails(theFieldData.optJSONArray("header_details"));
    }

    public JSONObject getRawFieldData() {
        return rawFieldData;
    }

    @Override
    public String toString() {
        return "FieldData{" +
                "field=" + field +
                ", headerSubtitle='" + headerSubtitle + '\'' +
                ", headerTitle='" + headerTitle + '\'' +
                ", actions=" + actions +
                ", details=" + details +
                '}';
    }

    /**
     * A null array yields an empty list, never null. Only a failure to read entry i as an object
     * is caught here; a missing key inside the entry is caught by ConsultationAction, which is
     * then still added.
     */
    public ArrayList<ConsultationAction> parseActions(JSONArray actions) {

        ArrayList<ConsultationAction> consultationActions = new ArrayList<>();
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                try {
                    JSONObject consultationActionJson = actions.getJSONObject(i);
                    ConsultationAction consultationAction = new ConsultationAction(consultationActionJson);
                    consultationActions.add(consultationAction);
                } catch (JSONException e) {
                    DebugLog.logError(this, "Failed to parse field data action.");
                }
            }
        }
        return consultationActions;
    }

    public ArrayList<MessageDetail> parseMessageDetails(JSONArray details) {

        // Same contract as parseActions: a null array gives an empty list, and a non-object entry
        // is logged and skipped while later entries still parse.
        ArrayList<MessageDetail> messageDetails = new ArrayList<>();
        if (details != null) {
            for (int i = 0; i < details.length(); i++) {
                try {
                    JSONObject messageDetail = details.getJSONObject(i);
                    // Uses the field member, which the constructor sets before this runs.
                    messageDetails.add(new MessageDetail(messageDetail, field));
                } catch (JSONException e) {
                    DebugLog.logError(this, "Failed to parse message detail.");
                }
            }
        }
        return messageDetails;
    }

    /**
     * Inner rather than static, so each action is tied to a FieldData2 instance; parseActions
     * creates them.
     */
    public class ConsultationAction {
        Action action;
        String name;
        String title;
        String leftImage;
        String textColor;
        JSONObject jsonObject;

        ConsultationAction(JSONObject consultationActionJson) {
            // Keys are read in order and a failure stops at that key: an entry lacking textColor
            // keeps jsonObject, name, title and leftImage but leaves textColor and action null.
            try {
                jsonObject = consultationActionJson;
                name = consultationActionJson.getString("name");
                title = consultationActionJson.getString("title");
                // leftImage is optional and becomes an empty string when absent; name, title,
                // textColor and action are required.
                leftImage = consultationActionJson.optString("leftImage");
                textColor = consultationActionJson.getString("textColor");
                JSONObject actionJson = consultationActionJson.getJSONObject("action");
                action = ScreenParser.parseStandaloneAction(actionJson);
            } catch (JSONException e) {
                DebugLog.logError(this, "Failed to parse consultation action.");
            }
        }

        public Action getAction() {
            return action;
        }

        public JSONObject getJsonObject() {
            return jsonObject;
        }

        public String getLeftImage() {
            return leftImage;
        }

        public String getName() {
            return name;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return "ConsultationAction{" +
                    "action=" + action +
                    ", name='" + name + '\'' +
                    ", title='" + title + '\'' +
                    ", leftImage='" + leftImage + '\'' +
                    ", textColor='" + textColor + '\'' +
                    '}';
        }
    }
}
