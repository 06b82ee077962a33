package app.screens2;

import android.util.Pair;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONArray;
import org.json.JSONObject;

import app.base.BaseScreen;

/**
 * Medication search (SearchMedicationViewController): drugs are searched on the health record
 * while the member types. The picked drug opens the screen of this screen's action (adding the
 * medication) with the drug (name, code, code_type) as its screen data, and hands on this screen's
 * delegate, which takes the new medication.
 */
public class SearchScreen extends SearchListScreen
{
	/**
	 * The health record search that this screen runs.
	 */
	protected String getSearchPath()
	{
		return "ehr/drug_search";
	}

	@Override
	protected JSONArray search(String query)
	{
		// The health record search is used in place of the parent's search_url lookup.
		Pair<String, JSONObject> result = SdkTracker.apiConfig.searchEhr(activity, query, getSearchPath());
		// A failed search or one whose answer carried an error gives no query back.
		if (result == null || result.first == null)
			return null;
		// result.second is read as a whole answer, whose response_data.results holds the rows.
		return readResults(result.second);
	}

	@Override
	public void onItemSelected(int index)
	{
		// The parent runs first, so requestJson already holds the picked drug when the next screen
		// is loaded.
		super.onItemSelected(index);
		// Without an action, picking a drug only fills the field.
		if (screenData.action == null || screenData.action.value == null)
			return;

		BaseScreen next = Screen.loadScreenByIdentifier(activity, screenData.action.value, copyFormParams(), null, requestJson);
		if (next == null)
			return;
		// The delegate is passed on so the screen that adds the medication reports back to it.
		next.screenData.delegate = screenData.delegate;
		navigator.pushScreen(next, true, null, null);
	}
}
