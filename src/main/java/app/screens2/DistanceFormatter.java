package app.screens2;

import android.view.View;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.PharmacyStore;
import com.gardafen.members.sdk.data.Screen;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.base.BaseScreen;
import app.message.CellModel;
import app.ui.JsonCallback;

/**
 * Pharmacy search (PharmacySearchViewController): the member searches pharmacies with the screen's
 * fields (zip code, city or current location, and a radius); the pharmacies of the answer are
 * listed as rows with their distance, and a tapped row is sent with the screen's action as the
 * selected data. The answer to that goes to the screen's delegate (the pharmacy list that opened
 * the search), which closes the search. A screen that an answer brings gets the pharmacies found
 * under "pharmacies_list_data".
 */
public class DistanceFormatter extends ResultListScreen {

    /**
     * Key of the screen data that hands the pharmacies found to the next screen.
     */
    public static final String PHARMACIES_LIST_DATA = "pharmacies_list_data";

    /**
     * The pharmacies listed, in the order of the answer.
     */
    protected ArrayList<PharmacyStore> stores = new ArrayList<>();

    /**
     * A distance in miles as the server sends it ("2.4567") for a row: one decimal and the unit
     * ("2.5 mi"). Text that is not a number is shown as it is.
     */
    public static String format(String distance) {
        // A null distance shows no text.
        if (distance == null) {
            return "";
        }
        try {
            // Locale.US keeps the decimal point on any device; "2.4567" gives "2.5", so the row
            // shows "2.5 mi".
            double miles = Double.parseDouble(distance.trim());
            return SdkTracker.appTheme.localize("%s mi", String.format(Locale.US, "%.1f", miles));
        } catch (NumberFormatException e) {
            // Text such as "near" is shown as it came.
            return distance;
        }
    }

    /**
     * The pharmacies of the screen data: a search answer's "pharmacies", else the screen's list.
     */
    @Override
    public JSONArray getListData() {
        // A search answer that onResponse stored under SCREEN_DATA_KEY wins over the screen's own
        // list.
        Object data = screenData.data.get(Screen.SCREEN_DATA_KEY);
        if (data instanceof JSONObject && ((JSONObject) data).has("pharmacies")) {
            return ((JSONObject) data).optJSONArray("pharmacies");
        }
        return super.getListData();
    }

    /**
     * Reads the pharmacies of the list data and makes their rows.
     */
    @Override
    public void buildRows() {
        stores.clear();
        if (listData != null) {
            for (int i = 0; i < listData.length(); i++) {
                JSONObject json = listData.optJSONObject(i);
                if (json != null) {
                    // Entries that are not objects are skipped, so stores can be shorter than
                    // listData.
                    stores.add(PharmacyJsonDeserializer.INSTANCE.fromJson(json));
                }
            }
        }
        refreshListLayout();
    }

    /**
     * Makes one row per pharmacy in stores: name, address and distance.
     */
    public void refreshListLayout() {
        rows.clear();
        for (PharmacyStore store : stores) {
            CellModel row = new CellModel(store.storeName, store.addressString, store.rawData, this);
            row.is24hr = store.is24hr;
            row.isMailOrder = store.isMailOrder;
            // The distance may arrive empty or as the text "null"; the row then shows no distance.
            if (!store.distance.isEmpty() && !store.distance.equals("null")) {
                row.rightLabel = format(store.distance);
            }
            rows.add(row);
        }
        updateListVisibility();
    }

    /**
     * Shows the actions below the rows (adding a pharmacy by hand); the map screen hides them
     * while its map is shown.
     */
    public void updateListVisibility() {
        if (actionsView != null) {
            actionsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the pharmacy picked on the screen (its data already set on the screen's action).
     */
    public void submitSelection() {
        performAction(screenData.action, null);
    }

    /**
     * An answer with pharmacies lists them here, or hands them (and the delegate) to the screen
     * that it brings. An answer to a pick goes to the delegate, which takes the pharmacy, and the
     * search closes.
     */
    @Override
    public void onResponse(ApiResponse response) {
        // An answer without pharmacies is the answer to a pick.
        if (response.pharmacies == null) {
            super.onResponse(response);
            // The answer goes to the delegate, and the modal closes, only for a JsonCallback
            // delegate; otherwise the search stays open.
            if (screenData.delegate instanceof JsonCallback) {
                ((JsonCallback) screenData.delegate).handle(response.responseJson);
                activity.navigationController.dismissModal();
            }
            return;
        }
        // The pharmacies go to the first screen of the answer as PharmacyStore objects, not as
        // JSON.
        if (response.shouldShowScreens()) {
            ArrayList<PharmacyStore> found = new ArrayList<>();
            for (int i = 0; i < response.pharmacies.length(); i++) {
                JSONObject json = response.pharmacies.optJSONObject(i);
                if (json != null) {
                    found.add(PharmacyJsonDeserializer.INSTANCE.fromJson(json));
                }
            }
            response.screens.get(0).data.put(PHARMACIES_LIST_DATA, found);
            // The delegate goes along, so that a pick made on the next screen still reaches the
            // list that opened the search.
            response.screens.get(0).delegate = screenData.delegate;
            super.onResponse(response);
            return;
        }
        // The pharmacies are wrapped as {"pharmacies": [...]}, the shape that getListData looks
        // for.
        JSONObject data = new JSONObject();
        try {
            data.put("pharmacies", response.pharmacies);
        } catch (JSONException e) {
            // If the put fails, the answer is dropped and the list stays as it was.
            return;
        }
        screenData.data.put(Screen.SCREEN_DATA_KEY, data);
        setListData(getListData());
    }

    /**
     * "Add a pharmacy manually": the manual pharmacy screen ("ManualPharmacy", named like the
     * screens of its controller) takes over, with this screen's delegate.
     */
    @Override
    public void onAddClicked() {
        BaseScreen manual = Screen.loadScreenByName(activity, "ManualPharmacy");
        // Without a "ManualPharmacy" screen, the tap does nothing.
        if (manual == null) {
            return;
        }
        manual.screenData.delegate = screenData.delegate;
        // The manual screen gets this screen's form params through copyFormParams.
        manual.formParams = copyFormParams();
        navigator.pushScreen(manual, true, null, null);
    }

    @Override
    public String getAddLabel() {
        return SdkTracker.appTheme.localize("Add a pharmacy manually");
    }

    @Override
    public String getHeaderText() {
        return SdkTracker.appTheme.localize("Don't see the one you want?");
    }

    /**
     * True when more pharmacies were found than rows are shown.
     */
    @Override
    public boolean hasMoreRows() {
        // visibleCount is the number of rows shown; one store more than that gives true.
        return stores.size() > visibleCount;
    }
}
