/*
 * Wraps a LocationRequest together with client identities, a tag, several flags and strings, and a
 * maximum update age, and writes them into a Parcel in the safe-parcel format. The constructor
 * stores every value in a final field. writeToParcel then emits each field under its numeric id,
 * between an object header and its closing step.
 */
package location.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.location.LocationRequest;

import java.util.Collections;
import java.util.List;

/**
 * A LocationRequest with the caller identities, tags and flags that travel with it. Field ids 1
 * and 5 to 14 here must match LocationRequestInternalCreator.
 */
public final class LocationRequestInternal extends AbstractSafeParcelable {
    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances from a
     * parcel, so its name and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<LocationRequestInternal> CREATOR = new LocationRequestInternalCreator();
    /**
     * Clients used when a parcel carries none.
     */
    static final List<ClientIdentity> DEFAULT_CLIENTS = Collections.emptyList();

    final LocationRequest locationRequest;
    final List<ClientIdentity> clients;
    final String tag;
    final boolean flag7;
    final boolean flag8;
    final boolean flag9;
    final String string10;
    final boolean flag11;
    final boolean flag12;
    final String string13;
    final long maxUpdateAgeMillis;

    /**
     * Stores each argument as given, with no copy or null check; the clients list is held by
     * reference, so later changes to it show in what gets written.
     */
    LocationRequestInternal(LocationRequest locationRequest, List<ClientIdentity> clients, String tag, boolean flag7, boolean flag8, boolean flag9, String string10, boolean flag11, boolean flag12, String string13, long maxUpdateAgeMillis) {
        this.locationRequest = locationRequest;
        this.clients = clients;
        this.tag = tag;
        this.flag7 = flag7;
        this.flag8 = flag8;
        this.flag9 = flag9;
        this.string10 = string10;
        this.flag11 = flag11;
        this.flag12 = flag12;
        this.string13 = string13;
        this.maxUpdateAgeMillis = maxUpdateAgeMillis;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader reserves a header and returns where it starts, so every field write
        // must come after it.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // With false as the last argument, a null value is skipped entirely rather than written as
        // an empty field, so the reader keeps its own default for that id.
        SafeParcelWriter.writeParcelable(parcel, 1, this.locationRequest, flags, false);
        SafeParcelWriter.writeTypedList(parcel, 5, this.clients, false);
        SafeParcelWriter.writeString(parcel, 6, this.tag, false);
        SafeParcelWriter.writeBoolean(parcel, 7, this.flag7);
        SafeParcelWriter.writeBoolean(parcel, 8, this.flag8);
        SafeParcelWriter.writeBoolean(parcel, 9, this.flag9);
        SafeParcelWriter.writeString(parcel, 10, this.string10, false);
        SafeParcelWriter.writeBoolean(parcel, 11, this.flag11);
        SafeParcelWriter.writeBoolean(parcel, 12, this.flag12);
        SafeParcelWriter.writeString(parcel, 13, this.string13, false);
        SafeParcelWriter.writeLong(parcel, 14, this.maxUpdateAgeMillis);
        // Fills in the header reserved at start with the total length written, which lets a reader
        // skip fields it does not know.
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
