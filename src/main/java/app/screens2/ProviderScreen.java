/*
 * A provider form screen. Its request params have their phone number split with no key prefix, and
 * it pops itself once the response callback runs.
 */
package app.screens2;

import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.api.FormParams;

import app.base.BaseScreen;

import app.ui.AppUtils;

public final class ProviderScreen extends BaseScreen {

    @Override
    public FormParams buildRequestParams() {
        return AppUtils.splitPhoneNumberDefault(super.buildRequestParams(), null);
    }

    @Override
    public void onResponse(ApiResponse result) {
        // The pop happens inside the callback, so the screen closes only when handleApiResponse
        // invokes it.
        super.handleApiResponse(result, new BaseScreen.ResponseCallback() {
            @Override
            public void execute() {
                navigator.popScreen(true, false, null);
            }
        });
    }
}
