/*
 * Rebuilds a LocationUpdateRequest from a parcel by reading the version code, the
 * DeviceOrientationRequestInternal and both binders as field ids 1 to 4, skipping any other id. It
 * then hands the raw binders to the constructor, which wraps them in interfaces.
 */
package location.client;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class LocationUpdateRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);
        // Without field 1 the version code is 1; the request and both binders stay null when their
        // fields are absent.
        int versionCode = 1;
        DeviceOrientationRequestInternal deviceOrientationRequestInternal = null;
        IBinder listenerBinder = null;
        IBinder callbackBinder = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    deviceOrientationRequestInternal = ParcelReader.readParcelable(parcel, header, DeviceOrientationRequestInternal.CREATOR);
                    break;
                case 3:
                    listenerBinder = ParcelReader.readBinder(parcel, header);
                    break;
                case 4:
                    callbackBinder = ParcelReader.readBinder(parcel, header);
                    break;
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new LocationUpdateRequest(versionCode, deviceOrientationRequestInternal, listenerBinder, callbackBinder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationUpdateRequest[size];
    }
}
