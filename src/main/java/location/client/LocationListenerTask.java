/*
 * Delivers one Location to a LocationUpdateListener when a ListenerHolder runs this notifier; a
 * failed notification is ignored.
 */
package location.client;

import android.location.Location;

import locationapi.LocationUpdateListener;

final class LocationListenerTask implements com.google.android.gms.common.api.internal.ListenerHolder.Notifier {
    final Location location;

    @Override
    public final void notifyListener(Object obj) {
        ((LocationUpdateListener) obj).onLocationChanged(location);
    }

    LocationListenerTask(LocationCallbackAdapter adapterVar, Location location) {
        this.location = location;
    }

    @Override
    public final void onNotifyListenerFailed() {
    }
}
