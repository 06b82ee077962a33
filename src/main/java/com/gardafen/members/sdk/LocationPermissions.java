package com.gardafen.members.sdk;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import app.base.BaseScreen;
import app.ui.LocationHelper;
import app.util.DebugLog;

/**
 * The member's location for the screens: asks for the location permission on a screen's behalf,
 * reads the current location once or follows it, and tells the screen through its location hooks
 * (onLocationPermissionGranted, onLocationPermissionDenied, onLocationReceived, onLocationChanged).
 */
public class LocationPermissions {

    /**
     * Request code of the location permission requests made here.
     */
    static final int REQUEST_CODE = 24680;

    /**
     * Locations follow at most this often and this far apart.
     */
    private static final long UPDATE_INTERVAL_MS = 10_000L;
    /**
     * With 10_000 ms and 10 m, a member who stays within 10 m gets no new location after the
     * interval either.
     */
    private static final float UPDATE_DISTANCE_M = 10f;

    private final MainActivity2 activity;
    private Location lastLocation;
    private LocationListener updatesListener;

    public LocationPermissions(MainActivity2 activity) {
        this.activity = activity;
    }

    /**
     * The last location read for a screen, or null.
     */
    public Location getLastLocation() {
        return this.lastLocation;
    }

    /**
     * Runs ifGranted when the app may read the location, else ifMissing (when set); asks nothing.
     */
    public void ensureLocationAccess(Runnable ifGranted, Runnable ifMissing) {
        // Only the held permission decides. Nothing is asked, and a null runnable for the chosen
        // side does nothing.
        Runnable action = LocationHelper.hasLocationPermission(this.activity) ? ifGranted : ifMissing;
        if (action != null) {
            action.run();
        }
    }

    /**
     * Asks the member for the location on the screen's behalf. A grant (or a permission already
     * held) goes to screen.onLocationPermissionGranted; a refusal runs onDenied and goes to
     * screen.onLocationPermissionDenied.
     */
    public void runDeferred(Runnable onDenied, BaseScreen screen) {
        // A dismissed request passes null as onIgnore, so it reaches neither screen hook.
        askPermission(screen::onLocationPermissionGranted, () -> {
            if (onDenied != null) {
                onDenied.run();
            }
            screen.onLocationPermissionDenied();
        }, null);
    }

    /**
     * Reads the current location once for the screen, asking for the permission first when the app
     * lacks it. The location goes to screen.onLocationReceived, then onSuccess runs. A refusal or
     * no location runs onFailure; a request that the member dismissed without an answer runs
     * onIgnore.
     */
    public void requestAccess(BaseScreen screen, Runnable onFailure, Runnable onIgnore, Runnable onSuccess) {
        // The denied hook fires before onFailure. A missing provider in readLocation runs
        // onFailure without onLocationPermissionDenied.
        askPermission(() -> readLocation(screen, onFailure, onSuccess), () -> {
            screen.onLocationPermissionDenied();
            run(onFailure);
        }, onIgnore);
    }

    /**
     * Follows the location for the screen: each new location goes to screen.onLocationChanged.
     * onSuccess runs once the updates are on; without the permission or a location provider,
     * onFailure runs. onIgnore is not used: nothing is asked here.
     */
    public void startLocationUpdates(BaseScreen screen, Runnable onFailure, Runnable onIgnore, Runnable onSuccess) {
        LocationManager manager = (LocationManager) this.activity.getSystemService(Context.LOCATION_SERVICE);
        String provider = bestProvider(manager);
        // Either lack runs onFailure, and then onSuccess never runs.
        if (provider == null || !LocationHelper.hasLocationPermission(this.activity)) {
            run(onFailure);
            return;
        }
        try {
            // Only one listener follows at a time. A later call takes the updates from the earlier
            // screen.
            if (this.updatesListener != null) {
                manager.removeUpdates(this.updatesListener);
            }
            this.updatesListener = location -> {
                this.lastLocation = location;
                screen.onLocationChanged(location);
            };
            // Updates come on the main looper, so onLocationChanged of the screen runs on the main
            // thread.
            manager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M, this.updatesListener,
                    Looper.getMainLooper());
            run(onSuccess);
        } catch (SecurityException e) {
            DebugLog.logError(this, "location updates refused: " + e.getMessage());
            run(onFailure);
        }
    }

    /**
     * Runs onGranted when the permission is held, else asks for it: granted runs onGranted, an
     * answer without the grant onDenied, a dismissed request (no answer) onIgnore.
     */
    private void askPermission(Runnable onGranted, Runnable onDenied, Runnable onIgnore) {
        if (LocationHelper.hasLocationPermission(this.activity)) {
            onGranted.run();
            return;
        }
        // The listener is set before the request so the answer finds it. Answers to other request
        // codes are left alone.
        this.activity.setPermissionResultListener((requestCode, permissions, grantResults) -> {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            this.activity.externalActivityOpen = false;
            // An empty result is a dismissed dialog. Otherwise the permission is read again
            // instead of from grantResults, so fine or coarse granted counts.
            if (grantResults == null || grantResults.length == 0) {
                run(onIgnore);
            } else if (LocationHelper.hasLocationPermission(this.activity)) {
                onGranted.run();
            } else {
                onDenied.run();
            }
        });
        // The system dialog takes the member out of the app for a moment.
        this.activity.externalActivityOpen = true;
        // Both permissions are asked together under REQUEST_CODE, which the listener above
        // matches.
        this.activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
    }

    /**
     * One location: the last known one of the best provider, else the next fix it gives.
     */
    private void readLocation(BaseScreen screen, Runnable onFailure, Runnable onSuccess) {
        LocationManager manager = (LocationManager) this.activity.getSystemService(Context.LOCATION_SERVICE);
        String provider = bestProvider(manager);
        if (provider == null) {
            run(onFailure);
            return;
        }
        try {
            // A last known fix answers at once, however old. Only without one does the code wait
            // for a new fix.
            Location known = manager.getLastKnownLocation(provider);
            if (known != null) {
                deliver(screen, known, onSuccess);
                return;
            }
            // 0 ms and 0 m take the first fix that comes. The listener removes itself so exactly
            // one location is delivered.
            manager.requestLocationUpdates(provider, 0L, 0f, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    manager.removeUpdates(this);
                    deliver(screen, location, onSuccess);
                }

                @Override
                public void onProviderDisabled(String disabled) {
                    // A provider turned off before any fix ends the wait with onFailure instead of
                    // leaving the listener on.
                    manager.removeUpdates(this);
                    run(onFailure);
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            DebugLog.logError(this, "location refused: " + e.getMessage());
            run(onFailure);
        }
    }

    private void deliver(BaseScreen screen, Location location, Runnable onSuccess) {
        // Stored before the screen hook, so getLastLocation already returns it inside
        // onLocationReceived.
        this.lastLocation = location;
        screen.onLocationReceived(location);
        run(onSuccess);
    }

    /**
     * GPS, else the network provider, whichever is on; null when neither is.
     */
    private static String bestProvider(LocationManager manager) {
        // No location service counts as no provider, so callers run onFailure.
        if (manager == null) {
            return null;
        }
        // GPS wins whenever it is on, even when the network provider is on too.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return null;
    }

    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }
}
