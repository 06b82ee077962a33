/*
 * Sends a phone-number form after splitting the leading three digits off as an area code. It then
 * forwards the server's JSON reply to a JsonCallback delegate and refreshes whichever screen is on
 * top of the navigation stack.
 */
package app.screens2;

import app.base.BaseScreen;
import app.ui.AppUtils;
import app.ui.JsonCallback;

import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.api.FormParams;

import org.json.JSONObject;

public final class AreaCodePhoneScreen extends BaseScreen {

    @Override
    public void onResponse( final ApiResponse response ) {

        // continue main behavior
        super.onResponse(response);

        // The delegate is notified only after the base response handling; any other delegate type
        // is ignored.
        Object delegate = screenData.delegate;
        if (null != delegate && delegate instanceof JsonCallback) {
            JSONObject json = response.responseJson;
            ((JsonCallback)delegate).handle(json);
        }

        // The refresh targets whatever screen is on top when the 100 ms delay ends, which need not
        // be this screen.
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AreaCodePhoneScreen.this.activity.navigationController.getTopScreen().refreshScreen();
            }
        }, 100);

    }


    // override to adjust param names and data for actual request
    @Override
    public FormParams buildRequestParams() {
        final FormParams result = super.buildRequestParams();
        Object nummObj = result.params.get("phone_faxes.0.phone_number");
        // A non-String phone value is left exactly as the base class built it.
        if( null != nummObj && nummObj instanceof String) {
            String num = AppUtils.stripPhoneFormatting(nummObj.toString());
            int len = num.length();
            String areaCode = "";
            // With three or fewer digits, the area code is sent empty and the number unchanged; if
            // stripping gives 5551234567, area_code is 555 and phone_number is 1234567.
            if( len > 3 ) {
                areaCode = num.substring(0,3);
                num = num.substring(3);
            }
            result.params.put("phone_faxes.0.area_code",areaCode);
            result.params.put("phone_faxes.0.phone_number",num);
        }
        return result;
    }





}
