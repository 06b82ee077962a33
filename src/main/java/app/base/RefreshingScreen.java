/*
 * On each activity event the screen may register the device for push, depending on a boolean
 * resource. It then clears the cached KinsaDataScreen.kinsaJson and schedules refreshScreen on the
 * activity handler 1500 later. onHidden and onRemoved cancel the pending refresh so that it does
 * not run once the screen is gone.
 */
package app.base;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;

import java.util.HashMap;

import app.activity.ActivityExtra;
import app.activity.ActivityType;

import app.res.BoolResources;

import app.screens2.KinsaDataScreen;

/**
 * Screen that refreshes itself shortly after it is shown.
 */
public final class RefreshingScreen extends BaseScreen {

    /**
     * One instance is kept in a field because removeCallbacks matches by reference. A new Runnable
     * at each post could not be cancelled.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshScreen();
        }
    };

    @Override
    public void onActivityEvent(ActivityType transitionType, HashMap<ActivityExtra, Object> args) {
        super.onActivityEvent(transitionType, args);

        if (MainActivity.instance.getResources().getBoolean(BoolResources.pushRegistrationEnabled)) {
            SdkTracker.appTheme.registerDeviceInfoForPush();
        }

        KinsaDataScreen.kinsaJson = null;

        // Refresh after a short delay.
        activity.getHandler().postDelayed(refreshRunnable, 1500);
    }

    @Override
    public void onHidden() {
        // Cancel the pending refresh
        activity.getHandler().removeCallbacks(refreshRunnable);
    }

    @Override
    public void onRemoved() {
        // Cancel the pending refresh
        activity.getHandler().removeCallbacks(refreshRunnable);

    }
}
