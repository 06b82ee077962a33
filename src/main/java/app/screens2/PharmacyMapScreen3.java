package app.screens2;

import com.gardafen.members.sdk.data.PharmacyStore;
import com.gardafen.members.sdk.data.Screen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pharmacy map of a templated screen (PharmacyMapTemplatedViewController): the pharmacies come in
 * the screen's own data ("pharmacies") rather than from a search, and are shown on the map or as a
 * list as on the pharmacy map.
 */
public final class PharmacyMapScreen3 extends PharmacyMapScreen {

	@Override
	public void bindScreen(Screen screen) {
		// The list is put into the screen data before super.bindScreen runs, so the parent binds
		// with the pharmacies already in place.
		Object data = screen.data.get(Screen.SCREEN_DATA_KEY);
		// If the data is not an object or has no "pharmacies" array, the screen data is left as it
		// came.
		JSONArray json = data instanceof JSONObject ? ((JSONObject) data).optJSONArray("pharmacies") : null;
		if (json != null) {
			ArrayList<PharmacyStore> pharmacies = new ArrayList<>();
			for (int i = 0; i < json.length(); i++) {
				// Entries that are not objects are skipped. An empty array still stores an empty
				// list.
				JSONObject pharmacy = json.optJSONObject(i);
				if (pharmacy != null) {
					pharmacies.add(PharmacyJsonDeserializer.INSTANCE.fromJson(pharmacy));
				}
			}
			screen.data.put(PHARMACIES_LIST_DATA, pharmacies);
		}
		super.bindScreen(screen);
	}
}
