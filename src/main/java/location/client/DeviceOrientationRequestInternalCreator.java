/*
 * Rebuilds a DeviceOrientationRequestInternal from a parcel by reading fields until the end offset
 * taken from the object header. It matches ids 1 to 3 written by the class's writeToParcel and
 * skips any other id. Missing fields keep the shared defaults: defaultRequest, the immutable
 * emptyList and a null tag.
 */
package location.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import common.CallerIdentity;
import locationapi.OrientationRequest;
import parcel.ParcelReader;

public final class DeviceOrientationRequestInternalCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);
        OrientationRequest request = DeviceOrientationRequestInternal.defaultRequest;
        List list = DeviceOrientationRequestInternal.emptyList;
        String tag = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    request = ParcelReader.readParcelable(parcel, header, OrientationRequest.CREATOR);
                    break;
                case 2:
                    list = ParcelReader.readTypedList(parcel, header, CallerIdentity.CREATOR);
                    break;
                case 3:
                    tag = ParcelReader.readString(parcel, header);
                    break;
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the end offset recorded in the header.
        ParcelReader.ensureAtEnd(parcel, end);
        return new DeviceOrientationRequestInternal(request, list, tag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DeviceOrientationRequestInternal[size];
    }
}
