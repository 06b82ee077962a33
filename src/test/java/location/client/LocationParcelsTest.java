package location.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.location.LocationRequest;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The location client's parcels read back what they wrote, field by field id. */
@RunWith(RobolectricTestRunner.class)
public class LocationParcelsTest {

    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            // Flags 0: a plain write with no return-value or other special handling.
            value.writeToParcel(parcel, 0);
            // The read must start where the write started; without the rewind the creator reads
            // from the end and gets no fields.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // In finally, so the parcel goes back to the pool even when reading throws.
            parcel.recycle();
        }
    }

    @Test
    public void locationRequestKeepsItsSettingsClientsAndFlags() {
        LocationRequest request = new LocationRequest().setInterval(900000).setFastestInterval(300000).setPriority(LocationRequest.PRIORITY_LOW_POWER);
        // The arguments are positional: true, false, true land in flag7, flag8 and flag9, "module"
        // in string10, false and true in flag11 and flag12, and "attribution" in string13.
        LocationRequestInternal internal = new LocationRequestInternal(request, Collections.singletonList(new ClientIdentity(7, "com.example")), "tag", true, false, true, "module", false, true, "attribution", 60000L);

        LocationRequestInternal read = roundTrip(internal, LocationRequestInternal.CREATOR);

        assertEquals(900000, read.locationRequest.getInterval());
        assertEquals(300000, read.locationRequest.getFastestInterval());
        assertEquals(LocationRequest.PRIORITY_LOW_POWER, read.locationRequest.getPriority());
        assertEquals("com.example", read.clients.get(0).packageName);
        assertEquals("tag", read.tag);
        // Neighbouring flags hold different values, so two swapped ids would fail here.
        assertTrue(read.flag7 && !read.flag8 && read.flag9 && !read.flag11 && read.flag12);
        assertEquals("module", read.string10);
        assertEquals("attribution", read.string13);
        assertEquals(60000L, read.maxUpdateAgeMillis);
    }

    @Test
    public void statusResultKeepsItsStatusAndAMissingOneStaysNull() {
        assertEquals(Status.RESULT_CANCELED.getStatusCode(), roundTrip(new StatusResult(Status.RESULT_CANCELED), StatusResult.CREATOR).getStatus().getStatusCode());
        // A null status must read back as null, not as some default status.
        assertNull(roundTrip(new StatusResult(null), StatusResult.CREATOR).getStatus());
    }
}
