/*
 * Binds to the location manager service and turns client calls into remote requests on it. It
 * picks between newer and older service calls by the feature versions the connected service
 * reports. Location listeners are kept per listener key, so repeated requests for one key share a
 * transport and removal can find it again. disconnect unregisters everything held in the three
 * maps and clears them before the base class disconnects, and the listening flag tells it whether
 * mock mode must be switched off.
 */
package location.client;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import callback.ConnectionFailureListener;
import callback.ConnectionListener;
import callback.ResultSink;
import callback.StatusCallback;
import common.CancelHandle;
import common.Checks;
import common.ClientConfig;
import common.ServiceClient;
import feature.ApiFeature;
import locationapi.CurrentLocationRequest;
import locationapi.GeofencingRequest;
import locationapi.LastLocationRequest;
import locationapi.LocationFeatures;
import locationapi.LocationSettingsRequest;
import locationapi.LocationUpdateCallback;
import tasks.CancelSignal;

public final class LocationClientImpl extends ServiceClient {
    public static final int NO_FLAGS = 0;
    /**
     * Holds LocationCallbackAdapter values; disconnect removes the updates of each one before
     * clearing the map.
     */
    private final Map locationCallbacks;
    /**
     * Maps a listener key to its LocationListenerTransport; requestLocationUpdates fills it, and
     * removeLocationUpdates and disconnect empty it.
     */
    private final Map locationListeners;
    /**
     * Holds OrientationListenerTransport values that disconnect unregisters from orientation
     * updates.
     */
    private final Map pendingCallbacks;
    private final String clientName;
    /**
     * True when mock mode was last set on; disconnect uses it to turn mock mode back off.
     */
    private boolean listening;

    public LocationClientImpl(Context context, Looper looper, ClientConfig clientConfig, ConnectionListener connectionCallbacks, ConnectionFailureListener connectionFailedListener, String clientName) {
        super(context, looper, 23, clientConfig, connectionCallbacks, connectionFailedListener);
        this.locationCallbacks = new HashMap();
        this.locationListeners = new HashMap();
        this.pendingCallbacks = new HashMap();
        this.clientName = clientName;
    }

    /**
     * Returns true only when the connected service lists a feature of the same name with an equal
     * or higher version. For example, a request for version 2 against a listed version 1 fails,
     * and so does a missing feature list.
     */
    private final boolean hasFeature(ApiFeature feature) {
        ApiFeature[] available = getAvailableFeatures();
        if (available == null) {
            return false;
        }
        ApiFeature match = null;
        for (ApiFeature candidate : available) {
            if (feature.getName().equals(candidate.getName())) {
                match = candidate;
                break;
            }
        }
        return match == null ? false : match.getVersion() >= feature.getVersion();
    }

    @Override
    protected final Bundle getServiceRequestExtras() {
        Bundle bundle = new Bundle();
        // The client name reaches the service in the request extras under "client_name".
        bundle.putString("client_name", this.clientName);
        return bundle;
    }

    @Override
    public final void disconnect() {
        // Holding the client's lock for the whole cleanup keeps it from interleaving with
        // requestLocationUpdates, which takes the same lock.
        synchronized (this) {
            if (isConnected()) {
                try {
                    synchronized (this.locationCallbacks) {
                        // Each callback and listener is told to remove its updates before its map
                        // is cleared, so the service stops sending to objects this client no
                        // longer tracks.
                        for (LocationCallbackAdapter callback : (Collection<LocationCallbackAdapter>) this.locationCallbacks.values()) {
                            ((IGoogleLocationManagerService) getService()).updateLocationRequest(Controller.removeCallbackUpdates(callback, null));
                        }
                        this.locationCallbacks.clear();
                    }
                    synchronized (this.locationListeners) {
                        for (LocationListenerTransport listener : (Collection<LocationListenerTransport>) this.locationListeners.values()) {
                            ((IGoogleLocationManagerService) getService()).updateLocationRequest(Controller.removeListenerUpdates(listener, null));
                        }
                        this.locationListeners.clear();
                    }
                    synchronized (this.pendingCallbacks) {
                        for (OrientationListenerTransport orientationListener : (Collection<OrientationListenerTransport>) this.pendingCallbacks.values()) {
                            ((IGoogleLocationManagerService) getService()).updateOrientationRequest(new LocationUpdateRequest(2, null, orientationListener, null));
                        }
                        this.pendingCallbacks.clear();
                    }
                    if (this.listening) {
                        // Mock mode is reset only if this client turned it on;
                        // MockModeResetCallback receives the outcome.
                        setMockMode(false, new MockModeResetCallback(this));
                    }
                } catch (Exception e) {
                    // Any failure during cleanup is logged and swallowed, so the base disconnect
                    // below still runs.
                    Log.e("LocationClientImpl", "Client disconnected before listeners could be cleaned up", e);
                }
            }
            // Runs whether or not the client was connected; when it was, the cleanup above runs
            // first.
            super.disconnect();
        }
    }

    public final void requestLocationUpdates(LocationRequestInternal request, com.google.android.gms.common.api.internal.ListenerHolder listenerHolder, IFusedLocationProviderCallback fusedCallback) throws RemoteException {
        LocationListenerTransport transport;
        com.google.android.gms.common.api.internal.ListenerHolder.ListenerKey listenerKey = listenerHolder.getListenerKey();
        // A null key means the listener holder was already cleared, so the request is dropped with
        // a logged stack trace instead of throwing.
        if (listenerKey == null) {
            Log.e("LocationClientImpl", "requested location updates on dead listener", new RuntimeException());
            return;
        }
        checkConnected();
        synchronized (this) {
            synchronized (this.locationListeners) {
                // Reusing the transport stored for this key means a second request with the same
                // listener goes through the existing transport instead of creating another one.
                transport = (LocationListenerTransport) this.locationListeners.get(listenerKey);
                if (transport == null) {
                    transport = new LocationListenerTransport(listenerHolder);
                    this.locationListeners.put(listenerKey, transport);
                }
            }
            ((IGoogleLocationManagerService) getService()).updateLocationRequest(new Controller(1, request, null, transport, null, (IBinder) fusedCallback, listenerKey.toIdString()));
        }
    }

    /**
     * Services without the callback feature get the older call, and the callback is answered
     * immediately with Status.RESULT_SUCCESS.
     */
    public final void setMockMode(boolean enabled, StatusCallback callback) throws RemoteException {
        // The feature check picks the call that the connected service understands.
        if (hasFeature(LocationFeatures.MOCK_MODE_CALLBACK)) {
            ((IGoogleLocationManagerService) getService()).setMockModeWithCallback(enabled, callback);
        } else {
            ((IGoogleLocationManagerService) getService()).setMockMode(enabled);
            callback.onStatus(Status.RESULT_SUCCESS);
        }
        // Set only after the remote call returns, so a RemoteException leaves the flag at its
        // previous value.
        this.listening = enabled;
    }

    public final void addGeofences(GeofencingRequest geofencingRequest, PendingIntent pendingIntent, ResultSink resultHolder) throws RemoteException {
        // Null arguments fail here, before any remote call is made.
        Checks.checkNotNull(geofencingRequest, "geofencingRequest can't be null.");
        Checks.checkNotNull(pendingIntent, "PendingIntent must be specified.");
        Checks.checkNotNull(resultHolder, "ResultHolder not provided.");
        ((IGoogleLocationManagerService) getService()).addGeofences(geofencingRequest, pendingIntent, new GeofencingCallback(resultHolder));
    }

    public final void checkLocationSettings(LocationSettingsRequest locationSettingsRequest, ResultSink locationSettingsResultHolder, String tag) throws RemoteException {
        // Both arguments are checked before anything is sent to the service.
        Checks.checkArgument(locationSettingsRequest != null, "locationSettingsRequest can't be null nor empty.");
        Checks.checkArgument(locationSettingsResultHolder != null, "listener can't be null.");
        ((IGoogleLocationManagerService) getService()).checkLocationSettings(locationSettingsRequest, new SettingsResultAdapter(locationSettingsResultHolder), null);
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        // A null binder yields no interface at all.
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.gms.location.internal.IGoogleLocationManagerService");
        // In the same process queryLocalInterface returns the service object itself, which is used
        // directly; otherwise calls go through a ParticipantSpeakingListener wrapping the binder.
        return local instanceof IGoogleLocationManagerService ? (IGoogleLocationManagerService) local : new ParticipantSpeakingListener(binder);
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    }

    @Override
    public final int getMinApkVersion() {
        return 11717000;
    }

    @Override
    public final ApiFeature[] getApiFeatures() {
        return LocationFeatures.ALL;
    }

    public final void requestSingleUpdate(CurrentLocationRequest listenerRequest, CancelSignal taskSource, LocationResultCallback callback) throws RemoteException {
        // When the direct call is available, the service's cancel handle is tied to the caller's
        // cancel signal, if one was given.
        if (hasFeature(LocationFeatures.CURRENT_LOCATION)) {
            CancelHandle cancelHandle = ((IGoogleLocationManagerService) getService()).getCurrentLocation(listenerRequest, callback);
            if (taskSource != null) {
                taskSource.addCancelListener(new CancelTokenListener(cancelHandle));
                return;
            }
            return;
        }
        // Without the direct call, emulate it with a one-shot location update request.
        AtomicReference atomicReference = new AtomicReference();
        // The AtomicReference starts empty because VideoRoomListener needs the holder, which is
        // only built on the next line; the line after that fills it in.
        VideoRoomListener unregisterListenerTask = new VideoRoomListener(this, atomicReference);
        // The listener holder is created for the main looper, so results of the emulated request
        // are delivered on the main thread.
        com.google.android.gms.common.api.internal.ListenerHolder holder = com.google.android.gms.common.api.internal.ListenerHolders.createListenerHolder(new CurrentLocationListener(this, callback, unregisterListenerTask), ClickActionListener.fromLooper(Looper.getMainLooper()), LocationUpdateCallback.class.getSimpleName());
        atomicReference.set(holder);
        if (taskSource != null) {
            // The cancel listener is registered before the request is sent, so a cancel that
            // arrives at any point afterwards reaches it.
            taskSource.addCancelListener(unregisterListenerTask);
        }
        LocationRequest request = LocationRequest.create();
        request.setPriority(listenerRequest.getPriority());
        // Zero intervals ask for a fix as soon as possible, and the expiration limits the wait to
        // the caller's duration in milliseconds.
        request.setInterval(0L);
        request.setFastestInterval(0L);
        request.setExpirationDuration(listenerRequest.getDurationMillis());
        // The wrapped request is flagged oneShot and carries the caller's maximum update age
        // before it goes through requestLocationUpdates with a CurrentLocationCallback.
        LocationRequestInternal internalRequest = LocationRequestInternal.create(null, request);
        internalRequest.oneShot = true;
        internalRequest.setMaxUpdateAge(listenerRequest.getMaxUpdateAgeMillis());
        requestLocationUpdates(internalRequest, holder, new CurrentLocationCallback(this, callback));
    }

    public final void getLastLocationInfo(LastLocationRequest request, LocationResultCallback callback) throws RemoteException {
        if (hasFeature(LocationFeatures.LAST_LOCATION_REQUEST)) {
            ((IGoogleLocationManagerService) getService()).getLastLocation(request, callback);
        } else {
            // Older services have no last-location request, so the last known location is reported
            // with Status.RESULT_SUCCESS.
            callback.onLocationResult(Status.RESULT_SUCCESS, ((IGoogleLocationManagerService) getService()).getLastKnownLocation());
        }
    }

    public final void removeLocationUpdates(com.google.android.gms.common.api.internal.ListenerHolder.ListenerKey listenerKey, IFusedLocationProviderCallback callback) throws RemoteException {
        // A null key fails here; an unknown key removes nothing and sends no request.
        Checks.checkNotNull(listenerKey, "Invalid null listener key");
        synchronized (this.locationListeners) {
            LocationListenerTransport transport = (LocationListenerTransport) this.locationListeners.remove(listenerKey);
            if (transport != null) {
                // The transport is released before the service is asked to remove its updates.
                // Both steps run under the map lock, so a concurrent request cannot pick up the
                // removed transport.
                transport.release();
                ((IGoogleLocationManagerService) getService()).updateLocationRequest(Controller.removeListenerUpdates(transport, callback));
            }
        }
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.location.internal.GoogleLocationManagerService.START";
    }

    @Override
    public final boolean usesClientTelemetry() {
        return true;
    }
}
