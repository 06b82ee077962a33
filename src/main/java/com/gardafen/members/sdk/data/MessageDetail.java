/*
 * Parses one entry of a header details array into a title, a value, a full-line flag and a list of
 * links built by ScreenParser for the given field.
 */
package com.gardafen.members.sdk.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DebugLog;
import app.ui.ScreenParser;
import app.ui.util.JsonArrayUtils;

public final class MessageDetail {
    public String title;
    public String value;
    public ArrayList<FieldLink> links = new ArrayList<>();
    public boolean isFullLine = false;

    public boolean isFullLine() {
        return isFullLine;
    }
    /**
     * title and value are required: if title is missing the catch runs before anything else is
     * read, leaving links empty and isFullLine false.
     */
    MessageDetail(final JSONObject messageDetail, final FormField field) {
        try {
            title = messageDetail.getString("title");
            value = messageDetail.getString("value");
            final String isFullLineStr = "isFullLine";
            // optBoolean gives false when the key is absent.
            isFullLine = messageDetail.optBoolean(isFullLineStr);
            JSONArray links = messageDetail.optJSONArray("links");
            if (links != null) {
                this.links.addAll(ScreenParser.parseLinks(JsonArrayUtils.toObjectList(links), null, field));
            }
        } catch (JSONException e) {
            DebugLog.logError(this, "Failed to parse message details.");
        }
    }

    @Override
    public String toString() {
        return "MessageDetail{" +
                "title='" + title + '\'' +
                ", value='" + value + '\'' +
                ", links=" + links +
                ", isFullLine=" + isFullLine +
                '}';
    }
}
