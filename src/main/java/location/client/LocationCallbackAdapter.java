package location.client;

import android.location.Location;

import locationapi.LocationListenerStub;

/**
 * Synchronized so binder threads hand locations over one at a time.
 */
final class LocationCallbackAdapter extends LocationListenerStub {
    private com.google.android.gms.common.api.internal.d_2 client;

    @Override
    public final synchronized void onLocationResult(Location location) {
        client.c(new LocationListenerTask(this, location));
    }
}
