/*
 * Bridges location results from the listener stub to a ListenerHolder: each location is wrapped in
 * a LocationListenerTask, which the holder then runs against its registered listener.
 */
package location.client;

import android.location.Location;

import locationapi.LocationListenerStub;

final class LocationCallbackAdapter extends LocationListenerStub {
    private final com.google.android.gms.common.api.internal.ListenerHolder client;

    LocationCallbackAdapter(com.google.android.gms.common.api.internal.ListenerHolder client) {
        this.client = client;
    }

    @Override
    public final synchronized void onLocationResult(Location location) {
        client.notifyListener(new LocationListenerTask(this, location));
    }
}
