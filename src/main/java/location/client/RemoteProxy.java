/*
 * Base for Binder proxies. newInterfaceParcel starts a data parcel with the interface token, and
 * the two transact methods send it to the wrapped binder and check the reply for a remote
 * exception.
 */
package location.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected final Parcel transactForResult(int code, Parcel parcel) throws RemoteException {
        // On success the reply goes to the caller, who must recycle it. A RuntimeException
        // recycles the reply before rethrowing, and the data parcel is recycled in every case.
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, parcel, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    protected final void transactVoid(int code, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, parcel, reply, 0);
            reply.readException();
        } finally {
            parcel.recycle();
            reply.recycle();
        }
    }

    protected final Parcel newInterfaceParcel() {
        Parcel data = Parcel.obtain();
        // The token lets the receiving side check that the call was meant for this interface
        // descriptor.
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
