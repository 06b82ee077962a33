package app.screens2;

import app.base.BaseScreen;
import app.ui.SdkUtils;

import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.api.FormParams;

/**
 * "Selection" screen. Hides the keyboard when shown and closes the modal
 * after a result that doesn't show new screens.
 */
public final class SelectionScreen extends BaseScreen {

    @Override
    public void onResume() {
        super.onResume();
        // Hidden again on resume, since returning to the screen can bring the keyboard back.
        SdkUtils.hideKeyboard(activity);
    }

    @Override
    public void onResponse(ApiResponse response) {
        // Normal handling of a screen request.
        if (response.shouldShowScreens()) {
            // The modal stays open when the response shows new screens.
            handleApiResponse(response);
            return;
        }

        super.onResponse(response);

        // Close this modal screen.
        activity.navigationController.dismissModal();
    }

    @Override
    public void onStart() {
        super.onStart();
        SdkUtils.hideKeyboard(activity);
    }

    @Override
    public FormParams buildRequestParams() {
        // The base parameters are copied through unchanged except for "selectedData".
        FormParams params = super.buildRequestParams();

        // "selectedData" is not sent as a parameter.
        if (params.params.containsKey("selectedData")) {
            params.params.remove("selectedData");
        }

        return params;
    }
}
