package app.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Location checks of the screens that show or use the member's location.
 */
public class LocationHelper {

    /**
     * The context (the activity) whose location checks this helper makes.
     */
    private final Context context;

    public LocationHelper(Context context) {
        this.context = context;
    }

    /**
     * @return whether the app may read the device's location, precise or approximate
     */
    public boolean hasLocationPermission() {
        return hasLocationPermission(context);
    }

    /**
     * @return whether the app may read the device's location, precise or approximate
     */
    public static boolean hasLocationPermission(Context context) {
        return context != null
                && (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
}
