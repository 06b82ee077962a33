/*
 * Receives fused location provider callback transactions and routes them to the abstract callback
 * methods. Code 1 unpacks a StatusResult for onStatusResult, and code 2 calls onFinished.
 */
package location.client;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class FusedLocationProviderCallbackStub extends BinderStub implements IFusedLocationProviderCallback {
    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                onStatusResult((StatusResult) ParcelUtil.readParcelable(data, StatusResult.CREATOR));
                break;
            case 2:
                onFinished();
                break;
            default:
                // Unknown codes return false so the transaction counts as unhandled; neither
                // handled code writes anything to reply.
                return false;
        }
        return true;
    }

    public FusedLocationProviderCallbackStub() {
        super("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }
}
