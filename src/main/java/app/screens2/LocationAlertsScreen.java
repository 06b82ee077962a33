package app.screens2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;

import app.base.BaseScreen;
import app.ui.SdkUtils;
import com.gardafen.members.sdk.SdkConfig;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.SwitchFieldView;
import com.gardafen.members.sdk.views.SwitchView;

/**
 * screen with the "locationAlertsSwitch" switch
 * on screen showing, set flag true
 *
 */
public final class LocationAlertsScreen extends BaseScreen
{
    // the location alerts switch from the layout
    private SwitchFieldView locationSwitch;

    // action to restore switches position
    private final Runnable refreshAction;

    public LocationAlertsScreen()
    {
        // The lambda is created once so that the same Runnable instance is queued and run each
        // time.
        this.refreshAction = () -> resetSwitch();
    }

    /**
     * reset switch and saved preference
     */
    private void resetSwitch()
    {
        // This requires configure to have found the switch, since locationSwitch is used without a
        // null check.
        this.locationSwitch.setChecked(false );
        setLocationEnabled(false);
    }

    /**
     * uncheck switch, set pref false
     */
	private void uncheckSwitchLater()
    {
        // Only a fine location permission lost while away turns the alerts off.
        if (this.activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) return;
        this.locationSwitch.setChecked(false);
        setLocationEnabled(false);
    }

    /**
     * if the switch is on, queue the action with the refresh action
     * else set location disabled
     */
    private void checkLocationToggle()
    {
        if (this.locationSwitch.isSwitchOn())
        {
            // Asks for the permission and reads the location; a refusal turns the switch off again.
            this.activity.permissions.requestAccess(this, this.refreshAction, this.refreshAction, () -> setLocationEnabled(true));
        }
        else
        {
            this.setLocationEnabled(false);
        }
    }

    // static methods

    /**
     * set the location enabled flag in {@link SdkConfig} if not in stub mode
     * @param value boolean Boolean to set
     */
    public static void setLocationEnabled(final boolean value)
    {
        // Stub builds never write to SdkConfig.
        if(SdkUtils.isStubBuild()) { return; }

        SdkConfig.getInstance().setLocationEnabled(value);
    }

    /**
     * configure screen
     */
    @Override
    public void bindScreen(Screen screen)
    {
        super.bindScreen(screen);

        // get named view from loaded defs
        final View view = this.fieldViews.get("locationAlertsSwitch");
        if (view != null && view instanceof SwitchFieldView )
        {
            this.locationSwitch = (SwitchFieldView) view;

            // get location enabled status from config
            final SdkConfig config = SdkConfig.getInstance();

            // The switch shows on only when tracking and location are both enabled in config and
            // fine location permission is granted.
            if (config.isTrackingEnabled() && config.isLocationEnabled())
            {
                // checked only if fine location permission is granted
                this.locationSwitch.setChecked(this.activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            }
            else
            {
                this.locationSwitch.setChecked(false );
            }

            // The listener is attached after the initial setChecked, so setting the initial state
            // does not run the toggle handling.
            this.locationSwitch.setOnCheckedChangeListener((switchView, isChecked) -> onSwitchChanged(switchView, isChecked));
        }
    }

    /**
     * BaseScreen::onPause clear switch if pause and queue uncheck event
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // if locationSwitch and switch on, uncheck switch
        if (this.locationSwitch != null && this.locationSwitch.isSwitchOn())
        {
            // The uncheck is deferred through the action queue rather than done directly during
            // pause.
            this.activity.actionQueue.replace(null, () -> uncheckSwitchLater());
        }
    }

    /**
     * refresh switch state to be sure UI is correct then preferences
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // A resume turns the switch off and location disabled only when the switch is on but fine
        // location permission is no longer granted.
        if (this.locationSwitch != null && this.locationSwitch.isSwitchOn()
                && this.activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            this.refreshAction.run();
        }
    }

    /**
     * BaseScreen::onShowing - set location enabled for screen showing
     */
    @Override
    public void onShown()
    {
        super.onShown();

        // Showing the screen turns location on in config, even though the switch state may differ.
        LocationAlertsScreen.setLocationEnabled(true);
    }

    /**
     * The location read when the alerts were turned on goes to the geofences.
     */
    @Override
    public void onLocationReceived(Location location)
    {
        super.onLocationReceived(location);
        SdkTracker.appTheme.updateLocation(location);
    }

    // private methods
    private void onSwitchChanged(SwitchView switchView, boolean isChecked)
    {
        checkLocationToggle();
    }
}
