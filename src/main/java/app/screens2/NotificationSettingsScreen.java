/*
 * A notification settings screen. After binding it hides three labels. The gotoPhoneSettings
 * custom action opens the system app-details page for this package, and the screen pops itself
 * after a server response has been handled.
 */
package app.screens2;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.gardafen.members.sdk.api.ApiResponse;
import com.gardafen.members.sdk.data.Screen;

import app.base.BaseScreen;

public final class NotificationSettingsScreen extends BaseScreen {

    public void openAppSettings()
    {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI tells the settings page which app's details to show.
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Any exception from starting the settings activity is caught, and the screen stays where
        // it is.
        try {
            activity.startActivityForResult(i, 0);
        } catch (Exception e) {

        }
    }

    @Override
    public void bindScreen(Screen screen) {
        // The labels are hidden after super.bindScreen, because only then do their views exist in
        // fieldViews.
        super.bindScreen(screen);

        View gotoSettingsLabel = fieldViews.get("gotoSettingsLabel");
        View notificationsLabel = fieldViews.get("notificationsLabel");
        View descriptionText = fieldViews.get("descriptionText");

        if (gotoSettingsLabel != null) {
            gotoSettingsLabel.setVisibility(View.GONE);
        }
        if (notificationsLabel != null) {
            notificationsLabel.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCustomAction(String actionValue) {
        if (actionValue.equals("gotoPhoneSettings")) {
            openAppSettings();
        } else {
            super.onCustomAction(actionValue);
        }
    }

    @Override
    public void onResponse(ApiResponse result) {
        super.onResponse(result);
        // Pops this screen after the base class has handled the result.
        activity.navigationController.popScreen(true, false, null);
    }
}
