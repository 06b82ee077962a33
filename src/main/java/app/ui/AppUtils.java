package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;

import org.json.JSONObject;

import app.res.R;

/**
 * The app's helpers: those of {@link SdkUtils}, which it extends, plus permission, location and
 * package checks.
 */
public class AppUtils extends SdkUtils {

    /**
     * The interval, in ms, of the location request whose settings are checked.
     */
    private static final long LOCATION_INTERVAL_MS = 10_000L;

    /**
     * The class that is there only when the maps library is part of the app.
     */
    private static final String MAP_VIEW = "com.google.android.gms.maps.MapView";

    /**
     * Receives the answer of {@link #checkLocationSettings(Activity, LocationCallback)}.
     */
    public interface LocationCallback {
        /** The device's location settings allow precise location. */
        void onSuccess(LocationSettingsResponse locationSettingsResponse);

        /** They don't, or they could not be checked. */
        void onFailure(Exception e);
    }

    /**
     * @return whether {@code permission} is granted to the app
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return whether the device's location is switched on (by GPS or by network)
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Asks the location services whether the device's settings allow precise location; the
     * answer comes later, through {@code callback}.
     */
    public static void checkLocationSettings(Activity activity, final LocationCallback callback) {
        LocationRequest request =
                new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, LOCATION_INTERVAL_MS).build();
        LocationSettingsRequest settingsRequest =
                new LocationSettingsRequest.Builder().addLocationRequest(request).build();
        try {
            LocationServices.getSettingsClient(activity)
                    .checkLocationSettings(settingsRequest)
                    .addOnSuccessListener(callback::onSuccess)
                    .addOnFailureListener(callback::onFailure);
        } catch (RuntimeException e) {
            callback.onFailure(e);
        }
    }

    /**
     * @return whether the app with the package name {@code packageName} is installed
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return the version code of this app, or 0 when it cannot be read
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * @return whether this is the Canadian app, which writes French dates the French way
     */
    public static boolean isCanadaApp(Context context) {
        return context.getResources().getBoolean(R.bool.canadaApp);
    }

    /**
     * @return whether the brand colour of the fields is purple
     */
    public static boolean usesPurpleTheme(Context context) {
        return context.getResources().getBoolean(R.bool.usesPurpleTheme);
    }

    /**
     * @return whether doctors are titled "Primary Care Provider" rather than "Primary Care
     * Physician"
     */
    public static boolean useProviderTitle(Context context) {
        return context.getResources().getBoolean(R.bool.useProviderTitle);
    }

    /**
     * @return whether screen requests leave out the logged-in member's id
     */
    public static boolean isMemberIdSuppressed(Context context) {
        return context.getResources().getBoolean(R.bool.memberIdSuppressed);
    }

    /**
     * @return whether the app is a restricted one, which offers no demo mode
     */
    public static boolean isRestrictedApp(Context context) {
        return context.getResources().getBoolean(R.bool.restrictedApp);
    }

    /**
     * @return whether the maps library is part of the app, so a map can be shown
     */
    public static boolean isMapEnabled() {
        try {
            Class.forName(MAP_VIEW);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * @return whether Google Play services are on the device and ready to use
     */
    public static boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }

    /**
     * A hash of the JSON's text, to tell whether a screen that arrives again has changed; equal
     * JSON text gives an equal hash.
     */
    public static int hashJsonPayload(JSONObject json) {
        return json == null ? 0 : json.toString().hashCode();
    }
}
