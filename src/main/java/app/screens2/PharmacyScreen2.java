/*
 * Shows the details of one pharmacy picked on a list screen and sends that pharmacy back to the
 * server. bindScreen reads the pharmacy JSON from the screen data, parses it into a PharmacyStore
 * and fills the named form fields. buildRequestParams then sends the same JSON, flattened by
 * toPharmacyMap, together with the member ids. When the response arrives, onResponse asks the
 * pharmacy list screen on the navigator stack to drop it. The selectedPharmacy field is the state
 * all three share, so bindScreen has to run first.
 */
package app.screens2;

import app.base.BaseScreen;

import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.PharmacyStore;
import com.gardafen.members.sdk.data.Screen;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public final class PharmacyScreen2
extends BaseScreen {
    /**
     * Set only in bindScreen. It becomes null when screen_data has no selectedData object, and
     * keeps its earlier value when the screen has no screen_data JSONObject at all.
     */
    private JSONObject selectedPharmacy;

    /**
     * Flattens pharmacy JSON into the pipe-keyed form map, and a null argument yields an empty
     * map. Missing keys are stored as null values, because opt returns null and HashMap accepts
     * null.
     */
    public static HashMap<String, Object> toPharmacyMap(JSONObject json) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        if (json != null) {
            JSONObject jSONObject = json.optJSONObject("address");
            if (jSONObject != null) {
                hashMap.put("Address|AddressLine1", jSONObject.opt("address_line1"));
                hashMap.put("Address|City", jSONObject.opt("city"));
                hashMap.put("Address|State", jSONObject.opt("state_province"));
                hashMap.put("Address|ZipCode", jSONObject.opt("postal"));
                hashMap.put("party_address_id", jSONObject.opt("party_address_id"));
            }
            if ((jSONObject = json.optJSONObject("work_fax")) != null) {
                // optString gives an empty string for a missing part, so area_code 416 and
                // phone_number 5551234 give 4165551234, and a missing area code leaves only the
                // number.
                hashMap.put("PrimaryFax", jSONObject.optString("area_code") + jSONObject.optString("phone_number"));
            }
            if ((jSONObject = json.optJSONObject("work_phone")) != null) {
                hashMap.put("PrimaryPhone", jSONObject.optString("area_code") + jSONObject.optString("phone_number"));
                // The phone/fax id is read only from work_phone, while the fax object contributes
                // just its number.
                hashMap.put("party_phone_fax_id", jSONObject.opt("party_phone_fax_id"));
            }
            hashMap.put("StoreName", json.opt("pharmacy_nm"));
            hashMap.put("member_pharmacy_relation_id", json.opt("member_pharmacy_relation_id"));
            hashMap.put("erx_vendor_id", json.opt("erx_vendor_id"));
            hashMap.put("erx_vendor_code", json.opt("erx_vendor_code"));
            hashMap.put("isBranded", json.opt("isBranded"));
            hashMap.put("pharmacy_id", json.opt("pharmacy_id"));
            hashMap.put("twenty_four_hour_flg", json.opt("twenty_four_hour_flg"));
            hashMap.put("mail_order_flg", json.opt("mail_order_flg"));
            hashMap.put("serviceable_provinces", json.opt("serviceable_provinces"));
        }
        return hashMap;
    }

    @Override
    public void bindScreen(Screen screen) {
        Object object = screen.data.get("screen_data");
        if (object != null && object instanceof JSONObject) {
            JSONObject screenData = (JSONObject)object;
            this.selectedPharmacy = screenData.optJSONObject("selectedData");
            if (screen.action != null) {
                // This runs only when the screen has an action, and that action receives the full
                // screen_data object rather than just selectedData.
                screen.action.data = screenData;
            }
        }
        // Without a selected pharmacy no field is filled and super.bindScreen is not called.
        if (this.selectedPharmacy != null) {
            PharmacyStore pharmacyInfo = PharmacyListScreen.parsePharmacy(this.activity, this.selectedPharmacy);
            object = FormField.getFieldByName(screen.fields, "pharmacy_name");
            if (object != null) {
                ((FormField)object).text = pharmacyInfo.storeName;
            }
            if ((object = FormField.getFieldByName(screen.fields, "pharmacy_details")) != null) {
                // An empty address leaves the field text unchanged and adds the
                // JalriRaOptionIgnore param instead. The accessibility label is set in both cases.
                if (pharmacyInfo.addressStringRaw.isEmpty()) {
                    ((FormField)object).params.add("JalriRaOptionIgnore");
                } else {
                    ((FormField)object).text = pharmacyInfo.addressStringRaw;
                }
                ((FormField)object).accessibilityLabel = pharmacyInfo.addressForAccessibilityString;
            }
            if ((object = FormField.getFieldByName(screen.fields, "pharmacy_phone_button")) != null) {
                ((FormField)object).title = pharmacyInfo.formattedPhoneNumber;
                // The value is set only when the field has an action, so the button title and the
                // action value carry the same formatted number.
                if (((FormField)object).action != null) {
                    ((FormField)object).action.value = pharmacyInfo.formattedPhoneNumber;
                }
            }
            if ((object = FormField.getFieldByName(screen.fields, "pharmacy_fax_button")) != null) {
                // The fax button follows the same pattern as the address: an empty fax number adds
                // JalriRaOptionIgnore in place of a title.
                if (pharmacyInfo.formattedFaxNumber.isEmpty()) {
                    ((FormField)object).params.add("JalriRaOptionIgnore");
                } else {
                    ((FormField)object).title = pharmacyInfo.formattedFaxNumber;
                }
            }
            if ((object = FormField.getFieldByName(screen.fields, "pharmacy_twenty_four_hour")) != null) {
                ((FormField)object).text = pharmacyInfo.is24hrLabel;
            }
            // The base binding runs after the fields are filled, so it sees the pharmacy values.
            super.bindScreen(screen);
        }
    }

    @Override
    public void onResponse(ApiResponse apiResponse) {
        super.onResponse(apiResponse);
        // Let the first pharmacy list screen in the stack drop the selected pharmacy.
        Iterator<BaseScreen> iterator = navigator.screenStack.iterator();
        while (iterator.hasNext()) {
            BaseScreen screen;
            // Screens that are not pharmacy lists are skipped, and the break stops at the first
            // match. At most one list screen is told, and none if the stack holds no list screen.
            if (!((screen = iterator.next()) instanceof PharmacyListScreen)) continue;
            ((PharmacyListScreen)screen).removePharmacy(this.selectedPharmacy);
            break;
        }
    }

    @Override
    public FormParams buildRequestParams() {
        // The base params are built only so the two ids can be read from them, and everything else
        // they hold is discarded when the map is replaced.
        FormParams formParams = super.buildRequestParams();
        // Only the member ids and the selected pharmacy are sent.
        Object object = formParams.params.get("logged_in_member_id");
        Object object2 = formParams.params.get("member_id");
        formParams.params = new HashMap();
        formParams.params.put("logged_in_member_id", object);
        formParams.params.put("member_id", object2);
        // An absent id is stored as null. selectedData is an empty map when no pharmacy is
        // selected.
        formParams.params.put("selectedData", PharmacyScreen2.toPharmacyMap(this.selectedPharmacy));
        return formParams;
    }
}
