package app.screens2;

import app.base.BaseScreen;
import app.ui.AppUtils;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;

/**
 * Shows the completion date of the "last_completed_field" in its title.
 */
public final class LastCompletedFieldScreen extends BaseScreen {

    @Override
    public void bindScreen(final Screen screen) {
        // Must run before the base build so the layout picks up the changed title.
        final FormField fieldLastCompletedField = FormField.getFieldByName(screen.fields, "last_completed_field");
        if (fieldLastCompletedField != null) {
            Object data = fieldLastCompletedField.data.get("field_data");
            if (data != null && data instanceof JSONObject) {
                JSONObject fieldJSON = (JSONObject) data;
                String date = fieldJSON.optString("completed_at_date");
                // Show the completion date in the field title
                if (date != null && !date.isEmpty()) {
                    fieldLastCompletedField.title = SdkTracker.appTheme.localize("Last Completed Date: %s", AppUtils.formatDateShort(null, date));
                }
            }
        }

        // Let the base screen build the layout
        super.bindScreen(screen);
    }
}
