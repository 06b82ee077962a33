/*
 * Checks which geofences the app registers and when entering one posts a notification, driving the
 * app's own services in place of Play services. setUp starts a Device and logs jdoe in, which
 * loads that member's campaign. registered reads the stored MonitoredGeofence rows once the
 * location helper's looper has run. enter hands GeofenceTransitionsIntentService a hand-built
 * transition intent and reports the notification title it posted. Both helpers are static, so
 * LocationScreensTest calls them too.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.utils.geofence.GeofenceTransitionsIntentService;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import geofence.MonitoredGeofence;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Device;

/**
 * The rules of the location alerts, with jdoe's campaign from the stand-in (a pharmacy alert at
 * most twice a week, once a day at the same pharmacy): which geofences are registered for a
 * location, and when a geofence entry posts its alert.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceRulesTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
        device.logIn("jdoe", "Sunny-Day-42");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /** The request ids that GeofenceHelper registered (its MonitoredGeofence rows), nearest first, once its thread is idle. */
    static List<String> registered() {
        // Idling the location helper's looper runs any pending registration first, so the rows
        // read below are the ones it has written.
        shadowOf(SdkTracker.appTheme.locationHelper.getLooper()).idle();
        List<String> ids = new ArrayList<>();
        for (MonitoredGeofence row : new Select().from(MonitoredGeofence.class).<MonitoredGeofence>execute()) {
            ids.add(row.requestId);
        }
        return ids;
    }

    /**
     * Play services hands GeofenceTransitionsIntentService an entry into the geofence of that
     * request id; the title of the alert that it posts, or null.
     */
    static String enter(String requestId, double latitude, double longitude) {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing all notifications first means a null result can only mean this entry posted
        // nothing, not that an earlier alert is still showing.
        notifications.cancelAll();
        // Only the request id and the transition matter to the test. The circular region and the
        // -1 expiration (Geofence.NEVER_EXPIRE) are set because build rejects a geofence without
        // them.
        Geofence geofence = new Geofence.Builder().setRequestId(requestId).setCircularRegion(latitude, longitude, 150f)
                .setExpirationDuration(-1L).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // The geofence is written to a Parcel and marshalled, because the geofence_list extra
        // carries triggering geofences as a list of marshalled Parcelable bytes.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> triggering = new ArrayList<>();
        triggering.add(parcel.marshall());
        // The parcel is recycled only after marshall has copied its bytes out.
        parcel.recycle();
        Intent event = new Intent(context, GeofenceTransitionsIntentService.class);
        event.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER);
        event.putExtra("com.google.android.location.intent.extra.geofence_list", triggering);
        // handleIntent runs the service's work on the test thread, so any notification is already
        // posted when the next line reads them.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, event).create().handleIntent();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // When more than one notification is posted, only the first one's title is returned.
        return posted.isEmpty() ? null : posted.get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void anAlertComesTwiceAWeekAtMostAndOnceADayAtOnePharmacy() {
        // The entries trace the campaign's limits. The first entry at 8101 posts, and a second one
        // at 8101 the same day posts nothing. 8102 posts as the second alert of the week. 8103
        // gets nothing, because the weekly cap of two is already reached.
        device.leave();
        assertEquals("Congress Avenue Drugs is near", enter("pharmacy_nearby:8101", 30.2690, -97.7426));
        assertNull(enter("pharmacy_nearby:8101", 30.2690, -97.7426));
        assertEquals("Lamar Health Pharmacy is near", enter("pharmacy_nearby:8102", 30.2530, -97.7630));
        assertNull(enter("pharmacy_nearby:8103", 30.5083, -97.6789));
    }

    @Test
    public void theTwentyNearestGeofencesAreRegistered() throws Exception {
        JSONArray geofences = new JSONArray();
        // Builds 21 clinics due north of the location, each 0.01 degrees of latitude (about 1.1
        // km) further out, so g1 is the nearest and g21 the farthest.
        for (int k = 1; k <= 21; k++) {
            geofences.put(new JSONObject().put("id", "g" + k).put("name", "Clinic " + k)
                    .put("latitude", 30.2672 + k * 0.01).put("longitude", -97.7431));
        }
        // One campaign with radius 100 and a single dwell notification wraps the clinics.
        // readCampaignsJson adds it beside the campaign loaded at login, since pharmacy_nearby ids
        // still appear among the registered ones.
        JSONObject answer = new JSONObject().put("campaigns", new JSONArray().put(new JSONObject().put("name", "Clinics")
                .put("radius", 100).put("geofences", geofences)
                .put("notifications", new JSONArray().put(new JSONObject().put("name", "clinic").put("type", "dwell")))));
        SdkTracker.screenManager.readCampaignsJson(answer);
        Location austin = new Location("fused");
        austin.setLatitude(30.2672);
        austin.setLongitude(-97.7431);
        // A new location makes the helper choose the geofences to register; registered reads that
        // choice back.
        SdkTracker.appTheme.updateLocation(austin);
        List<String> ids = registered();
        // Traced by distance from the point: 8101 at about 0.2 km, g1 and g2 at about 1.1 and 2.2
        // km, 8102 at about 2.5 km, then g3 to g18 out to about 20 km fill the twenty slots. g19
        // at about 21 km and 8103 at about 27 km are left out.
        assertEquals(ids.toString(), 20, ids.size());
        assertEquals("pharmacy_nearby:8101", ids.get(0));
        assertTrue(ids.toString(), ids.contains("clinic:g18"));
        assertFalse(ids.toString(), ids.contains("clinic:g19"));
        assertFalse(ids.toString(), ids.contains("pharmacy_nearby:8103"));
    }
}
