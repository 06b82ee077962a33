/*
 * Rebuilds a LocationRequestInternal from a parcel by reading fields by id until the end offset
 * given in the object header. Field 1 holds the LocationRequest and field 5 the client identity
 * list. Ids 6 to 14 hold strings, booleans and one long, each stored in a local named after its
 * id. Ids 2 to 4 and any other unlisted id are skipped, so parcels with extra fields still parse.
 */
package location.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationRequest;

import java.util.List;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LocationRequestInternalCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Fields absent from the parcel keep these values: the shared DEFAULT_CLIENTS list, a null
        // request and null strings, false booleans, and Long.MAX_VALUE for field 14.
        List list = LocationRequestInternal.DEFAULT_CLIENTS;
        LocationRequest locationRequest = null;
        String string6 = null;
        String string10 = null;
        String string13 = null;
        boolean flag7 = false;
        boolean flag8 = false;
        boolean flag9 = false;
        boolean flag11 = false;
        boolean flag12 = false;
        long value14 = Long.MAX_VALUE;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    locationRequest = SafeParcelReader.createParcelable(parcel, header, LocationRequest.CREATOR);
                    break;
                case 5:
                    list = SafeParcelReader.createTypedList(parcel, header, ClientIdentity.CREATOR);
                    break;
                case 6:
                    string6 = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    flag7 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 8:
                    flag8 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 9:
                    flag9 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 10:
                    string10 = SafeParcelReader.createString(parcel, header);
                    break;
                case 11:
                    flag11 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 12:
                    flag12 = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 13:
                    string13 = SafeParcelReader.createString(parcel, header);
                    break;
                case 14:
                    value14 = SafeParcelReader.readLong(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Fails when the fields read do not end exactly at the header's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments go to the constructor in ascending field-id order: 1, then 5 through 14.
        return new LocationRequestInternal(locationRequest, list, string6, flag7, flag8, flag9, string10, flag11, flag12, string13, value14);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationRequestInternal[size];
    }
}
