package app.screens2;

import app.base.BaseScreen;
import app.ui.JsonCallback;

import com.gardafen.members.sdk.api.ApiResponse;

public final class DelegatingScreen extends BaseScreen {

    @Override
    public void handleApiResult(ApiResponse res) {
        super.handleApiResult(res);

        if (screen.delegate != null && screen.delegate instanceof JsonCallback) {
            ((JsonCallback) screen.delegate).handle(res.responseJson);
        }
        activity.modalStack.dismiss();
    }
}
