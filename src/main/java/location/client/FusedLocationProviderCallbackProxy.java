/*
 * Client-side proxy over a remote binder for the fused location provider callback interface,
 * tagged with that interface's descriptor.
 */
package location.client;

import android.os.IBinder;

public final class FusedLocationProviderCallbackProxy extends RemoteProxy implements IFusedLocationProviderCallback {
    FusedLocationProviderCallbackProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }
}
