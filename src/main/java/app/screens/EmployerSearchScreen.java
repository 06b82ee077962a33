package app.screens;

import android.util.Pair;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Action;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.screens2.SearchListScreen;
import app.ui.JsonConverter;
import app.util.DebugLog;

/**
 * Employer search of the sign-up (EmployerSearchViewController): employers are searched among the
 * registrations while the member types. The picked employer is sent with the screen's action as
 * the selected data, which takes the sign-up on with that employer.
 */
public class EmployerSearchScreen extends SearchListScreen {
	@Override
	protected JSONArray search(String query) {
		// A null result or a false flag means the search failed, and the list gets null.
		Pair<Boolean, JSONObject> result = SdkTracker.apiConfig.searchRegistrations(activity, query);
		// An error answer has already been shown to the member.
		if (result == null || !result.first) {
			return null;
		}
		return readResults(result.second);
	}

	@Override
	public void onItemSelected(int index) {
		super.onItemSelected(index);
		Action action = screenData.action;
		// Without an action, the pick goes no further than super.onItemSelected.
		if (action == null) {
			return;
		}
		try {
			// requestJson is read only after super.onItemSelected has run.
			launchData = JsonConverter.toMap(requestJson);
			action.data = new JSONObject();
			// A fresh data object replaces any data the action held, leaving only the picked
			// employer.
			action.data.put("selectedData", requestJson);
		} catch (JSONException e) {
			DebugLog.logError(this, " employer not readable: " + e.getMessage());
			// An unreadable employer is logged, and the action is not performed.
			return;
		}
		performAction(action, null);
	}
}
