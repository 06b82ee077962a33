/*
 * Screen that sends a video visit request. Before sending, it splits an entered phone number
 * within the base form parameters. It closes its modal once the base response handling runs the
 * success callback.
 */
package app.screens2;

import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.api.FormParams;

import app.base.BaseScreen;

import app.ui.SdkUtils;

public final class VideoVisitRequest extends BaseScreen {
    @Override
    public FormParams buildRequestParams() {
        FormParams formParams = super.buildRequestParams();

        String phoneNumber = (String) formParams.params.get("phone_number");

        // An absent or empty phone_number skips the split, so the base parameters go out
        // unchanged.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            formParams = SdkUtils.splitPhoneNumber(formParams, null, true);
        }
        return formParams;
    }

    @Override
    public void onResponse(ApiResponse res) {
        super.handleApiResponse(res, new BaseScreen.ResponseCallback() {
            @Override
            public void execute() {
                activity.navigationController.dismissModal();
            }
        });
    }
}
