/*
 * After the base handling, passes the response JSON to the screen's delegate when it is a
 * JsonCallback, then dismisses the current modal in every case.
 */
package app.screens2;

import app.base.BaseScreen;
import app.ui.JsonCallback;

import com.gardafen.members.sdk.api.ApiResponse;

public final class DelegatingScreen extends BaseScreen {

    @Override
    public void onResponse(ApiResponse res) {
        super.onResponse(res);

        if (screenData.delegate != null && screenData.delegate instanceof JsonCallback) {
            ((JsonCallback) screenData.delegate).handle(res.responseJson);
        }
        activity.navigationController.dismissModal();
    }
}
