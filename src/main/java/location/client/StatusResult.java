/*
 * Result that wraps one Status and parcels it as field 1 through SafeParcelWriter;
 * StatusResultCreator reads it back.
 */
package location.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.api.Result;

public final class StatusResult extends AbstractSafeParcelable implements Result {
    /**
     * Shared instance built from Status.RESULT_SUCCESS.
     */
    public static final StatusResult defaultResult = new StatusResult(Status.RESULT_SUCCESS);
    public static final Parcelable.Creator<StatusResult> CREATOR = new StatusResultCreator();
    private final Status status;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader reserves a header that finishObjectHeader fills in from start, so all
        // field writes must sit between the two calls.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeParcelable(parcel, 1, this.status, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    public StatusResult(Status status) {
        this.status = status;
    }

    @Override
    public final Status getStatus() {
        return this.status;
    }
}
