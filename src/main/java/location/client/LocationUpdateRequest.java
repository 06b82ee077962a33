/*
 * Parcelable request that pairs a DeviceOrientationRequestInternal with a listener binder and a
 * fused provider callback binder, as sent through updateOrientationRequest. It is written with
 * field ids 1 to 4 and rebuilt by LocationUpdateRequestCreator. The constructor turns raw binders
 * into interfaces and writeToParcel turns them back into binders, so a null interface is written
 * as a null binder.
 */
package location.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import locationapi.OrientationListener;
import locationapi.OrientationListenerBinder;
import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class LocationUpdateRequest extends ParcelableBase {
    public static final Parcelable.Creator<LocationUpdateRequest> CREATOR = new LocationUpdateRequestCreator();
    final int versionCode;
    final DeviceOrientationRequestInternal request;
    final OrientationListener locationCallback;
    final IFusedLocationProviderCallback fusedCallback;

    LocationUpdateRequest(int versionCode, DeviceOrientationRequestInternal deviceOrientationRequestInternal, IBinder listenerBinder, IBinder callbackBinder) {
        this.versionCode = versionCode;
        this.request = deviceOrientationRequestInternal;
        IFusedLocationProviderCallback callback = null;
        // A null listener binder stays null; any other binder is wrapped by
        // OrientationListenerBinder.asInterface.
        this.locationCallback = listenerBinder == null ? null : OrientationListenerBinder.asInterface(listenerBinder);
        if (callbackBinder != null) {
            IInterface local = callbackBinder.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            // A callback in the same process is used directly; a binder from another process is
            // wrapped in FusedLocationProviderCallbackProxy.
            callback = local instanceof IFusedLocationProviderCallback ? (IFusedLocationProviderCallback) local : new FusedLocationProviderCallbackProxy(callbackBinder);
        }
        this.fusedCallback = callback;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginObject(dest);
        ParcelWriter.writeInt(dest, 1, this.versionCode);
        ParcelWriter.writeParcelable(dest, 2, this.request, flags, false);
        IInterface listener = this.locationCallback;
        ParcelWriter.writeBinder(dest, 3, listener == null ? null : listener.asBinder(), false);
        IInterface callback = this.fusedCallback;
        ParcelWriter.writeBinder(dest, 4, callback != null ? callback.asBinder() : null, false);
        ParcelWriter.endObject(dest, start);
    }
}
