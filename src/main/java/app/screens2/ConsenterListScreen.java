/*
 * Lists authorized consenters read from the "authorized_consenters" array inside the screen's
 * "screen_data". `buildRows` turns each entry into a cell titled with the full name and subtitled
 * with the home phone. Before that, it writes a spoken label into the entry's own JSON. The add
 * action appears only when an "AccountAuthorizedConsenterNew" screen is registered, and opens that
 * screen modally.
 */
package app.screens2;

import app.message.CellModel;
import app.util.DebugLog;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConsenterListScreen extends ResultListScreen {

    /**
     * Builds a fresh cell-data object holding only the accessibility label and puts it on the
     * consenter JSON. This replaces any cell data the entry already carried. On a JSONException
     * the error is logged and the entry may keep older data.
     */
    private void putAccessibilityLabel(JSONObject consenterObject, String label) {
        JSONObject cellDataJSONObject = new JSONObject();
        JSONObject accessibilityDataJSONObject = new JSONObject();
        try {
            accessibilityDataJSONObject.put(CellModel.ACCESSIBILITY_LABEL_KEY, label);
            cellDataJSONObject.put(CellModel.ACCESSIBILITY_DATA_KEY, accessibilityDataJSONObject);
            consenterObject.put(CellModel.CELL_DATA_KEY, cellDataJSONObject);
        } catch (JSONException e) {
            DebugLog.logError(this, e.getMessage());
        }
    }

    private String buildConsenterLabel(String name, String home_phone) {
        // Example: name "A B" and phone "P" give "Button. A B. P. To edit authorized consenter
        // Double tap to activate", with each fixed phrase localized.
        return SdkTracker.appTheme.localize("Button") + ". " + name + ". " + home_phone + ". " + SdkTracker.appTheme.localize("To edit authorized consenter") + " " + SdkTracker.appTheme.localize("Double tap to activate");
    }

    @Override
    public String getAddLabel() {
        // The empty string is returned whenever the add screen is not registered.
        if (SdkTracker.screenManager.findScreen("AccountAuthorizedConsenterNew") != null) {
            return SdkTracker.appTheme.localize("Add an authorized consenter");
        }
        return "";
    }

    @Override
    public JSONArray getListData() {
        // Returns null when "screen_data" is missing or is not a JSONObject. `optJSONArray` also
        // gives null when the key is absent or not an array.
        if (screenData.data.containsKey("screen_data")) {
            Object result = screenData.data.get("screen_data");
            if (result instanceof JSONObject)
                return ((JSONObject) result).optJSONArray("authorized_consenters");
        }
        return null;
    }

    @Override
    public void onAddClicked() {
        Screen addScreen = SdkTracker.screenManager.findScreen("AccountAuthorizedConsenterNew");
        // The found add screen's data is shown through a `VideoVisitRequest` screen instance, as a
        // modal with no completion callback.
        VideoVisitRequest addConsenterScreen = new VideoVisitRequest();
        addConsenterScreen.screenData = addScreen;
        navigator.showModal(addConsenterScreen, null);
    }

    @Override
    public void buildRows() {
        // A null list returns before `rows.clear()`, so any rows from an earlier build are kept.
        if (listData == null)
            return;

        rows.clear();
        for (int index = 0; index < listData.length(); index++) {
            JSONObject consenterJSON = listData.optJSONObject(index);
            if (consenterJSON != null) {
                // `optString` yields "" for missing keys, so an entry with no names becomes the
                // single-space title " ".
                String fullName = consenterJSON.optString("first_nm") + " " + consenterJSON.optString("last_nm");
                String homePhone = consenterJSON.optString("home_phone");
                String accessibilityLabel = buildConsenterLabel(fullName, homePhone);
                // Mutates the JSON inside `listData` itself; the same object is then passed to the
                // cell as its raw data.
                putAccessibilityLabel(consenterJSON, accessibilityLabel);
                CellModel cell = new CellModel(fullName, homePhone, consenterJSON, this);
                rows.add(cell);
            }
        }
    }
}
