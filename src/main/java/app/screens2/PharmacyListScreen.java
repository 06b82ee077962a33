/*
 * Lists pharmacies parsed from the "pharmacies" array inside the screen data's "screen_data"
 * object. getListData supplies the array, and buildRows parses it through parsePharmacies and
 * parsePharmacy into the pharmacies list. It then builds one CellModel row per store, so
 * pharmacies and rows stay in the same order. removePharmacy drops one entry, rebuilds the rows
 * the same way and re-renders the screen. Adding opens the "PharmacyAddSearch" screen as a modal
 * with this screen as its delegate. handle can also open a dialog named in the screen data.
 */
package app.screens2;

import android.content.Context;

import app.base.BaseScreen;
import app.message.CellModel;
import app.ui.AddressFormatter;
import app.util.DebugLog;
import app.ui.SdkUtils;

import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.DialogModel;
import com.gardafen.members.sdk.data.DialogRegistry;
import com.gardafen.members.sdk.data.PharmacyStore;
import com.gardafen.members.sdk.data.Screen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Displays a list of pharmacies.
 */
public final class PharmacyListScreen extends ResultListScreen {

    /**
     * Holds the parsed stores behind the current rows. buildRows replaces its contents,
     * removePharmacy removes from it, and hasMoreRows compares its size.
     */
    private ArrayList<PharmacyStore> pharmacies = new ArrayList<>();

    /**
     * Parse the pharmacy
     */
    public static PharmacyStore parsePharmacy(@SuppressWarnings("unused") Context context,
                                              JSONObject cellData) {
        // Copies fields out of one pharmacy JSON object and keeps the object itself as rawData.
        // Keys that are missing come back as empty strings from optString.
        PharmacyStore store = new PharmacyStore();
        store.rawData = cellData;
        store.storeName = cellData.optString("pharmacy_nm");

        JSONObject address = cellData.optJSONObject("address");
        if (address != null) {
            store.addressLine1 = address.optString("address_line1");
            store.addressLine2 = address.optString("address_line2");
            store.city = address.optString("city");
            store.state = address.optString("state_province");
            store.zip = address.optString("postal");
            store.stateName = address.optString("state_name");
            // The formatted address strings are built only if at least one address part is
            // non-empty. Otherwise they keep the store's defaults.
            if (!store.addressLine1.isEmpty() || !store.city.isEmpty() || !store.state.isEmpty() || !store.zip.isEmpty() || !store.stateName.isEmpty()) {
                store.addressStringRaw = AddressFormatter.formatAddress(store, false);
                store.addressForAccessibilityString = AddressFormatter.formatAddress(store, true);
            }
        }

        // addressString is appended to, not assigned, so it receives the raw formatted address. If
        // no address was formatted, it receives whatever addressStringRaw already holds.
        store.addressString.append(store.addressStringRaw);

        store.is24hr = cellData.optString("twenty_four_hour_flg").equals("Y");
        store.is24hrLabel = cellData.optString("twenty_four_hour_flg_label");
        store.isMailOrder = cellData.optString("mail_order_flg").equals("Y");

        JSONObject workPhone = cellData.optJSONObject("work_phone");
        if (workPhone != null) {
            String areaCode = workPhone.optString("area_code");
            String phoneNumber = workPhone.optString("phone_number");

            store.primaryPhone = areaCode + phoneNumber;
            // primaryPhone keeps the unformatted digits. The formatted form needs more than four
            // digits in phoneNumber. For example, area "555" with number "1234567" gives
            // primaryPhone "5551234567" and "(555) 123-4567".
            if (!store.primaryPhone.isEmpty() && phoneNumber.length() > 4) {
                // Formats as "(area) 123-4567".
                store.formattedPhoneNumber =
                        "(" + areaCode + ") " + phoneNumber.substring(0, 3) + "-" +
                        phoneNumber.substring(3, phoneNumber.length());
            }
        }

        JSONObject workFax = cellData.optJSONObject("work_fax");
        if (workFax != null) {
            String areaCode = workFax.optString("area_code");
            String phoneNumber = workFax.optString("phone_number");

            String faxNumber = areaCode + phoneNumber;
            // This uses the same rule as the phone number; the fax's concatenated digits are used
            // only for the emptiness check.
            if (!faxNumber.isEmpty() && phoneNumber.length() > 4) {
                // Formats as "(area) 123-4567".
                store.formattedFaxNumber =
                        "(" + areaCode + ") " + phoneNumber.substring(0, 3) + "-" +
                        phoneNumber.substring(3, phoneNumber.length());
            }
        }

        store.erxVendorId = cellData.optString("erx_vendor_id");
        store.erxVendorCode = cellData.optString("erx_vendor_code");
        store.pharmacy_id = cellData.optString("pharmacy_id");

        return store;
    }

    /**
     * Parse pharmacies from array of JSON.
     */
    public static void parsePharmacies(Context appContext, JSONArray json,
                                       ArrayList<PharmacyStore> pharmacies) {
        // The output list is cleared first, so a null array leaves it empty rather than holding
        // stale stores.
        pharmacies.clear();
        if (json == null) {
            return;
        }

        for (int i = 0; i < json.length(); ++i) {
            JSONObject cellData = json.optJSONObject(i);
            // Array entries that are not JSON objects are skipped and do not stop the parse.
            if (cellData == null) {
                continue;
            }

            PharmacyStore store = parsePharmacy(appContext, cellData);
            pharmacies.add(store);
        }
    }

    @Override
    public String getAddLabel() {
        // A string "footer_text" in the screen data replaces the default localized label.
        Object debug = SdkUtils.getScreenDataValue(screenData, "footer_text");
        if (debug instanceof String) {
            return (String) debug;
        }

        return SdkTracker.appTheme.localize("Add a Pharmacy");
    }

    @Override
    public JSONArray getListData() {
        // Returns null when "screen_data" is missing or is not a JSONObject. Otherwise it returns
        // the "pharmacies" array, which may itself be absent.
        if (!screenData.data.containsKey("screen_data")) {
            return null;
        }

        Object data = screenData.data.get("screen_data");
        if (data instanceof JSONObject) {
            JSONObject jsonData = (JSONObject) data;
            return jsonData.optJSONArray("pharmacies");
        }

        return null;
    }

    @Override
    public String getEmptyTitle(boolean addEnabled) {
        // The special empty titles apply only to the screen named "PharmacyList". When adding is
        // enabled, the title says there are no saved pharmacies.
        if (screenData.name.equals("PharmacyList")) {
            return addEnabled ?
                    SdkTracker.appTheme.localize("You have no saved pharmacies") :
                    SdkTracker.appTheme.localize("Your pharmacies");
        }

        return super.getEmptyTitle(addEnabled);
    }

    @Override
    public void onAddClicked() {
        Screen addRx = SdkTracker.screenManager.findScreen("PharmacyAddSearch");
        // If the add screen is not registered, the click does nothing.
        if (addRx == null) {
            return;
        }
        addRx.delegate = this;

        // Show the Add screen as modal.
        BaseScreen controller = activity.screenFactory.create(addRx.osController);
        // The new controller gets the looked-up screen and shares this screen's formParams before
        // it is shown modally.
        controller.screenData = addRx;
        controller.formParams = formParams;
        navigator.showModal(controller, null);
    }

    @Override
    public void buildRows() {
        // The pharmacies are parsed again from listData each time, so rows always mirror the
        // latest parse.
        parsePharmacies(activity, listData, pharmacies);

        this.rows.clear();
        for (PharmacyStore store : pharmacies) {
            CellModel row = new CellModel(store.storeName, store.addressString, store.rawData, this);
			row.is24hr = store.is24hr;
            row.isMailOrder = store.isMailOrder;
            // Accessibility labels are applied only when not in debug mode.
            if(!SdkTracker.debugMode) {
                row.applyAccessibilityLabel(store);
            }
            this.rows.add(row);
        }
    }

    /**
     * Removes the pharmacy from the list and re-renders the list if it was found.
     * @param pharmacy -- the pharmacy that was removed
     */
    public void removePharmacy(JSONObject pharmacy) {
        // listData is refreshed from the screen data, while matching runs against the already
        // parsed pharmacies list.
        listData = getListData();
        if (pharmacy != null) {
            String erx_id = pharmacy.optString("erx_vendor_id");
            String pharmacy_id = pharmacy.optString("pharmacy_id");

            // Match the pharmacy by either its erx_vendor_id or its pharmacy_id.
            for(PharmacyStore store : pharmacies) {

                // An empty id never matches, and comparison ignores case. For example, a removed
                // pharmacy with no erx_vendor_id and pharmacy_id "P12" matches a store whose
                // pharmacy_id is "p12".
                Boolean matchErx = !erx_id.isEmpty() ? store.erxVendorId.equalsIgnoreCase(erx_id) : false;
                Boolean matchId = !pharmacy_id.isEmpty() ? store.pharmacy_id.equalsIgnoreCase(pharmacy_id) : false;

                // Only a pharmacy found in the list is removed; otherwise nothing changes.
                if(matchErx || matchId) {

                    // Removing inside the for-each is followed by break, so iteration stops before
                    // the modified list is read again.
                    pharmacies.remove(store);
                    rows.clear();
                    for (PharmacyStore newRow : pharmacies) {
                        // These rebuilt rows get the same 24-hour, mail-order and accessibility data as buildRows.
                        CellModel row = new CellModel(newRow.storeName, newRow.addressString, newRow.rawData, this);
                        row.is24hr = newRow.is24hr;
                        row.isMailOrder = newRow.isMailOrder;
                        if(!SdkTracker.debugMode) {
                            row.applyAccessibilityLabel(newRow);
                        }
                        rows.add(row);
                    }

                    // After the rebuilt rows are rendered, the screen is popped through
                    // reloadScreen.
                    renderRowsThen(this::reloadScreen);
                    break;

                }
            }

            // This runs whether or not a match was removed, so any empty list shows the "no saved
            // pharmacies" title.
            if(pharmacies.size() == 0) {
                navigator.titleView.setText(getEmptyTitle(true));
            }

        }
    }

    /**
     * Reloads the screen
     */
    private void reloadScreen() {
        activity.navigationController.popScreen(true, false, screenData.name);
    }

    @Override
    public boolean hasMoreRows() {
        // Reports more rows when the parsed stores outnumber the rows currently made visible.
        return pharmacies.size() > visibleCount;
    }

    @Override
    public void handle(JSONObject responseJson) {
        super.handle(responseJson);

        // Check for hidden "dialog" key in the screen data.
        Object debug = SdkUtils.getScreenDataValue(screenData, "screenDialogName");
        // A dialog is shown only if "screenDialogName" is a string and the registry finds a dialog
        // by that name.
        if (debug instanceof String) {
            String selectedDialogName = (String) debug;
            DebugLog.logInfo(this, "Triggering dialog with name: " + selectedDialogName);
            DialogModel dialog = DialogRegistry.dialogByName(screenData, selectedDialogName);
            if (dialog != null) {
                debug = SdkUtils.getScreenDataValue(screenData, "screenDialogMappings");
                // An optional "screenDialogMappings" object supplies one fieldName and the title
                // to give it before the dialog is shown.
                if (debug instanceof JSONObject) {
                    // Map a field title of the dialog from the screen data.
                    JSONObject dialogMappings = (JSONObject) debug;
                    dialog.mapFieldTitle(dialogMappings.optString("fieldName"), dialogMappings.optString("fieldTitle"));
                }

                activity.showDialog(this, dialog);
            }
        }
    }


}
