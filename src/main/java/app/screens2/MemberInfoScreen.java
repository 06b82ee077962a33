package app.screens2;

import app.base.BaseScreen;
import app.ui.SdkUtils;

import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.api.FormParams;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * This screen is handled differently. Member info may be pulled from the backend, so some things
 * change when this screen is loaded:
 *
 * - Pre-fill the 'first name', 'last name' and 'phone number' fields
 * - Pass the 'non member id' returned by the backend along with the submit parameters
 */
public final class MemberInfoScreen extends BaseScreen
{
    @Override
    public void bindScreen(Screen screen)
    {
        // The screen data may be absent or not a JSON object, so every step checks before reading
        // and leaves the fields untouched when nothing usable is there.
        Object val = screen.data.get("screen_data");
        JSONObject jobj = null;
        if (val != null && val instanceof JSONObject) {
            // Only the nested "selectedData" object holds the member values. A missing key leaves
            // jobj null, and then the whole prefill and extra parameter step is skipped.
            jobj = ((JSONObject)val).optJSONObject("selectedData");
        }
        if (jobj != null) {
            // Fill in values in the data fields for these names.
            for (FormField f: screen.fields) {
                if (f.name.equals("first_nm")) {
                    // optString gives an empty string rather than null for a missing key, so a
                    // field is cleared, not left null, when the backend omits that value.
                    f.text = jobj.optString("first_nm");
                }
                if (f.name.equals("last_nm")) {
                    f.text = jobj.optString("last_nm");
                }
                if (f.name.equals("phone_number")) {
                    // The backend sends the number as "home_phone", but the form field is named
                    // "phone_number".
                    f.text = jobj.optString("home_phone");
                }
            }
            // If we have a 'non_member_id' from the screen data, add it to the parameters
            // sent in the submit action.
            if (jobj.has("non_member_id")) {
                // This runs only when the key is present, so a submit without a backend member id
                // carries no "non_member_id" at all.
                HashMap<String,String> extraParams = new HashMap<>();
                extraParams.put("non_member_id", jobj.optString("non_member_id"));
                this.addSubmitParams(extraParams);
            }
        }

        // The field texts and submit parameters are set before the base class handles the loaded
        // data, so they are in place by the time it runs.
        super.bindScreen(screen);
    }

    @Override
    public void onResponse(ApiResponse response)
    {
        super.onResponse(response);

        // After the base class has handled the submit response, this screen always navigates back.
        activity.navigationController.popScreen(true, false, null);
    }

    @Override
    public FormParams buildRequestParams()
    {
        // The split below works on the payload the base class built, so the phone value seen here
        // is the raw text of the field.
        FormParams formParams = super.buildRequestParams();

        //  Take the 'phone_number' parameter, remove any formatting, and split into separate
        //  parameters for 'area_code' and 'phone_number'
        Object phoneObj = formParams.params.get("phone_number");
        if (phoneObj != null && phoneObj instanceof String) {
            String phone = SdkUtils.stripPhoneFormatting((String)phoneObj);

            // Shorter numbers are sent unchanged as "phone_number" with no "area_code". For
            // example, if stripping gives "5551234567", "area_code" is "555" and "phone_number" is
            // "1234567".
            if (phone.length() >= 10) {
                String area = phone.substring(0, 3);
                String rest = phone.substring(3);
                formParams.params.put("area_code", area);
                formParams.params.put("phone_number", rest);
            }
        }

        return formParams;

    }
}
