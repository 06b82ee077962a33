/*
 * Carries an OrientationRequest, a list of clients and a tag across Binder as a parcelable.
 * writeToParcel writes them as field ids 1 to 3, and DeviceOrientationRequestInternalCreator reads
 * the same ids back. When a field is missing from the parcel, the creator uses the static
 * emptyList and defaultRequest instead. Equality compares all three fields, while the hash uses
 * only the request.
 */
package location.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

import app.util.ObjectUtils;
import locationapi.OrientationRequest;
import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class DeviceOrientationRequestInternal extends ParcelableBase {
    public static final Parcelable.Creator<DeviceOrientationRequestInternal> CREATOR = new DeviceOrientationRequestInternalCreator();
    /**
     * Shared immutable empty list given to every instance parsed without a clients field.
     */
    static final List emptyList = Collections.emptyList();
    static final OrientationRequest defaultRequest = new OrientationRequest();
    final OrientationRequest request;
    final List clients;
    final String tag;

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof DeviceOrientationRequestInternal)) {
            return false;
        }
        DeviceOrientationRequestInternal deviceOrientationRequestInternal = (DeviceOrientationRequestInternal) obj;
        return ObjectUtils.equal(this.request, deviceOrientationRequestInternal.request) && ObjectUtils.equal(this.clients, deviceOrientationRequestInternal.clients) && ObjectUtils.equal(this.tag, deviceOrientationRequestInternal.tag);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // beginObject returns the start position that endObject needs to fill in the object's
        // length, so all three fields must be written between these two calls.
        int start = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeParcelable(parcel, 1, this.request, flags, false);
        ParcelWriter.writeTypedList(parcel, 2, this.clients, false);
        ParcelWriter.writeString(parcel, 3, this.tag, false);
        ParcelWriter.endObject(parcel, start);
    }

    DeviceOrientationRequestInternal(OrientationRequest deviceOrientationRequest, List list, String tag) {
        this.request = deviceOrientationRequest;
        this.clients = list;
        this.tag = tag;
    }

    @Override
    public final int hashCode() {
        // Hashing the request alone stays consistent with equals, because objects that are equal
        // always have equal requests.
        return this.request.hashCode();
    }

    @Override
    public final String toString() {
        String requestText = String.valueOf(this.request);
        String clientsText = String.valueOf(this.clients);
        String tagText = this.tag;
        // The capacity 77 is the length of the literal text appended: 58 characters for the class
        // prefix, 10 for ", clients=", 7 for ", tag='" and 2 for the closing "'}". A null tag adds
        // "null", four characters, through String.valueOf.
        return new StringBuilder(((String.valueOf(requestText).length() + 77) + String.valueOf(clientsText).length()) + String.valueOf(tagText).length()).append("DeviceOrientationRequestInternal{deviceOrientationRequest=").append(requestText).append(", clients=").append(clientsText).append(", tag='").append(tagText).append("'}").toString();
    }
}
