/*
 * Drives the pharmacy, visit-location and location-alert screens of a logged-in member through
 * MainActivity, with Robolectric shadows for location and permissions. locatedInAustin grants the
 * permission, enables GPS and feeds a fix. TexasGeocoder replaces Geocoder only in the test that
 * names it in @Config, so any point reverse-geocodes to Texas. The pharmacy tests open My
 * Pharmacies from the menu and change the list by search, map, phone or hand entry; several reopen
 * the list to check that the change was kept. The alert test reuses GeofenceRulesTest's static
 * helpers to read the registered geofences and fire an entry.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.base.BaseScreen;
import com.gardafen.members.sdk.views.FormFieldView;
import com.gardafen.members.sdk.views.DropDownView;
import app.screens2.DistanceFormatter;

import start.Device;

/**
 * Location and pharmacies from the start, through MainActivity against the API server stand-in:
 * the saved pharmacies, their details and removal, the pharmacy search and adding by hand, the
 * current-location search, location alerts and geofences, and the map screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationScreensTest {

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

    /** The geocoder of a phone in Austin: every location is in Texas. */
    @Implements(Geocoder.class)
    public static class TexasGeocoder {
        /**
         * Returning true lets code that checks Geocoder.isPresent go on to call getFromLocation.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The coordinates and max are ignored. The one address returned has only admin area
            // Texas and country code US, and the test expects this to arrive as the state TX on
            // the visit form.
            Address address = new Address(Locale.US);
            address.setAdminArea("Texas");
            address.setCountryCode("US");
            return Collections.singletonList(address);
        }
    }

    /** The phone is in Austin, with the location permission granted or not. */
    private static void locatedInAustin(boolean granted) {
        // With granted false, the permissions are left as they are; only the provider and the fix
        // are set.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix is given through the GPS provider, which is enabled first, so it is the location
        // the app's requests for that provider receive.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(30.2672);
        location.setLongitude(-97.7431);
        shadowOf(manager).simulateLocation(location);
    }

    private void openSetting(String row) {
        device.tap("Menu Button");
        device.tap("Settings");
        device.tap(row);
    }

    private void openPharmacies() {
        device.tap("Menu Button");
        device.tap("My Pharmacies");
        // Each pharmacy test starts from PharmacyList, and checking it here makes a failed
        // navigation show at once.
        assertEquals("PharmacyList", device.topScreen());
    }

    @Test
    public void savedPharmacyShowsItsDetailsAndIsRemoved() {
        openPharmacies();
        assertTrue(device.texts().toString(), device.texts().contains("Elm Street Pharmacy"));
        device.tap("Elm Street Pharmacy");
        assertEquals("PharmacyDetail", device.topScreen());
        // The address keeps a space before its line break, between the street line and the city
        // line.
        assertTrue(device.texts().toString(), device.texts().containsAll(Arrays.asList("Elm Street Pharmacy",
                "120 Elm St \nAustin, TX 78701", "Open 24 hours", "(512) 555-0142")));
        // Removing the only saved pharmacy returns to the list, which then shows its empty text.
        device.tap("Remove Pharmacy");
        assertEquals("PharmacyList", device.topScreen());
        assertFalse(device.texts().toString(), device.texts().contains("Elm Street Pharmacy"));
        assertTrue(device.texts().toString(), device.texts().contains("You have no saved pharmacies"));
    }

    @Test
    public void pharmacyAddressMapOpensAndCloses() {
        openPharmacies();
        device.tap("Elm Street Pharmacy");
        device.tap("Show on Map");
        assertEquals("PharmacyAddressMap", device.topScreen());
        device.back();
        assertEquals("PharmacyDetail", device.topScreen());
    }

    @Test
    public void pharmacyFoundByZipIsAddedToTheList() {
        openPharmacies();
        device.tap("Add a Pharmacy");
        // Field 1 takes the zip code and field 3 the distance. At 5 miles the search finds
        // Congress Avenue Drugs but not Round Rock Rx.
        device.type(1, "78701");
        device.type(3, "5");
        device.tap("Search");
        assertTrue(device.texts().toString(), device.texts().contains("Congress Avenue Drugs"));
        assertTrue(device.texts().toString(), device.texts().contains("600 Congress Ave\nAustin, TX 78701"));
        assertFalse(device.texts().toString(), device.texts().contains("Round Rock Rx"));
        // Picking a result closes the search, so its Search button is gone, and the list shows the
        // new pharmacy beside Elm Street Pharmacy.
        device.tap("Lamar Health Pharmacy");
        assertFalse(device.texts().toString(), device.texts().contains("Search"));
        assertTrue(device.texts().toString(), device.texts().contains("Lamar Health Pharmacy"));
        assertTrue(device.texts().toString(), device.texts().contains("1100 S Lamar Blvd \nAustin, TX 78704"));
        assertTrue(device.texts().toString(), device.texts().contains("Elm Street Pharmacy"));
        // The list keeps what was added and removed on the next visit.
        device.back();
        // The list is opened again to check that Lamar was kept. Then Elm Street is removed and
        // the list reopened once more, so only Lamar stays.
        openPharmacies();
        assertTrue(device.texts().toString(), device.texts().containsAll(Arrays.asList("Lamar Health Pharmacy", "Elm Street Pharmacy")));
        device.tap("Elm Street Pharmacy");
        device.tap("Remove Pharmacy");
        assertEquals("PharmacyList", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("Lamar Health Pharmacy"));
        device.back();
        openPharmacies();
        assertTrue(device.texts().toString(), device.texts().contains("Lamar Health Pharmacy"));
        assertFalse(device.texts().toString(), device.texts().contains("Elm Street Pharmacy"));
    }

    @Test
    public void pharmacyPickedOnTheMapIsAddedToTheList() {
        openPharmacies();
        device.tap("Add a Pharmacy");
        device.type(1, "78701");
        device.type(3, "5");
        device.tap("Show on Map");
        // The map opens inside the modal, so its name is read from the modal's navigator rather
        // than from topScreen.
        assertEquals("PharmacySearchMap", device.activity().navigationController.modalScreen.navigator.getTopScreen().screenData.name);
        assertTrue(device.texts().toString(), device.texts().contains("Congress Avenue Drugs"));
        assertFalse(device.texts().toString(), device.texts().contains("Round Rock Rx"));
        // Picking the pharmacy on the map closes the modal, as the missing "Show on Map" shows,
        // and adds it to the list.
        device.tap("Congress Avenue Drugs");
        assertFalse(device.texts().toString(), device.texts().contains("Show on Map"));
        assertTrue(device.texts().toString(), device.texts().contains("Congress Avenue Drugs"));
    }

    /** Opens the search of pharmacies near the member and picks how to search (0 zip code, 1 city, 2 location). */
    private void searchNearMeBy(int choice) {
        openPharmacies();
        device.tap("Find One Near Me");
        // The dropdown comes from the modal's searchBy field view. performClick opens it,
        // setSelection picks the choice, and settle lets the form change its fields.
        DropDownView searchBy = ((FormFieldView) device.activity().navigationController.modalScreen.fieldViews.get("searchBy")).getDropDown();
        searchBy.performClick();
        searchBy.setSelection(choice);
        device.settle();
    }

    @Test
    public void pharmacyFoundByCityNearMeIsAddedToTheList() {
        // Choosing city changes the distance label from zip code to city. Field 2 then takes the
        // city and field 3 the miles.
        searchNearMeBy(1);
        String shown = device.texts().toString();
        assertTrue(shown, shown.contains("Miles from the city"));
        assertFalse(shown, shown.contains("Miles from the zip code"));
        device.type(2, "Austin");
        device.type(3, "3");
        device.tap("Search");
        assertTrue(device.texts().toString(), device.texts().contains("Lamar Health Pharmacy"));
        device.tap("Lamar Health Pharmacy");
        assertFalse(device.texts().toString(), device.texts().contains("Find a Pharmacy Near You"));
        assertTrue(device.texts().toString(), device.texts().contains("Lamar Health Pharmacy"));
    }

    @Test
    public void pharmacyNearMeShownOnTheMapIsAddedToTheList() {
        // With zip code 78701 and 1 mile, the nearby map has Congress Avenue Drugs but not Lamar
        // Health Pharmacy.
        searchNearMeBy(0);
        device.type(1, "78701");
        device.type(2, "1");
        device.tap("Show Them on a Map");
        assertEquals("PharmacyNearbyMap", device.activity().navigationController.modalScreen.navigator.getTopScreen().screenData.name);
        assertTrue(device.texts().toString(), device.texts().contains("Congress Avenue Drugs"));
        assertFalse(device.texts().toString(), device.texts().contains("Lamar Health Pharmacy"));
        device.tap("Congress Avenue Drugs");
        assertTrue(device.texts().toString(), device.texts().contains("Congress Avenue Drugs"));
        assertTrue(device.texts().toString(), device.texts().contains("Elm Street Pharmacy"));
    }

    @Test
    public void pharmacyAddedByPhoneKeepsItsAreaCode() {
        openPharmacies();
        device.tap("Add by Phone");
        device.type(1, "Corner Drugs");
        // The phone is typed with its area code in parentheses, and the details show it in the
        // same form.
        device.type(2, "(512) 555-0177");
        device.tap("Add Pharmacy");
        assertFalse(device.texts().toString(), device.texts().contains("Add Pharmacy"));
        device.tap("Corner Drugs");
        assertTrue(device.texts().toString(), device.texts().contains("(512) 555-0177"));
    }

    @Test
    public void pharmacyTypedByHandIsAddedToTheList() {
        openPharmacies();
        device.tap("Add a Pharmacy");
        // The manual form takes name, phone, street, city, state and zip, in fields 1 to 6.
        device.tap("Add a pharmacy manually");
        assertTrue(device.texts().toString(), device.texts().contains("Pharmacy Name"));
        device.type(1, "Corner Drugs");
        device.type(2, "(512) 555-0177");
        device.type(3, "9 Oak St");
        device.type(4, "Austin");
        device.type(5, "TX");
        device.type(6, "78702");
        device.tap("Save Pharmacy");
        assertTrue(device.texts().toString(), device.texts().contains("Corner Drugs"));
        assertFalse(device.texts().toString(), device.texts().contains("Save Pharmacy"));
    }

    @Test
    @Config(shadows = TexasGeocoder.class)
    public void currentLocationFillsTheStateThatIsSent() {
        // Only fine location is granted here; the provider and the fix come later from
        // locatedInAustin, while the screen is open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openSetting("My Visit Location");
        assertEquals("ConsultLocation", device.topScreen());
        // The phone's fix comes while the open screen waits for it.
        locatedInAustin(true);
        device.settle();
        String shown = device.texts().toString();
        // The shown text holds the geocoded Texas followed by current_location, while the screen
        // sends the two-letter code TX under state.
        assertTrue(shown, shown.contains("Texas current_location"));
        assertEquals("TX", Device.sent(device.activity().navigationController.getTopScreen(), "state"));
        device.tap("Continue");
        // Continue moves on to ConsultLocationSaved.
        assertEquals("ConsultLocationSaved", device.topScreen());
    }

    @Test
    public void locationAlertsRegisterTheNearestPharmaciesAndAnEntryPostsTheAlert() {
        locatedInAustin(true);
        openSetting("Location Alerts");
        assertEquals("LocationAlerts", device.topScreen());
        // Turning alerts on sets the location flag in SdkConfig and registers the campaign's three
        // pharmacies, 8101 to 8103, in that order.
        device.tap("Alert me near care");
        assertTrue(SdkConfig.getInstance().isLocationEnabled());
        assertEquals(Arrays.asList("pharmacy_nearby:8101", "pharmacy_nearby:8102", "pharmacy_nearby:8103"),
                GeofenceRulesTest.registered());
        // Coming back to the screen keeps the alerts on while the permission stays granted.
        device.leaveAndComeBack();
        assertTrue(SdkConfig.getInstance().isLocationEnabled());
        // After leaving, an entry at 8101 posts the alert titled with Congress Avenue Drugs.
        device.leave();
        assertEquals("Congress Avenue Drugs is near", GeofenceRulesTest.enter("pharmacy_nearby:8101", 30.2690, -97.7426));
    }

    @Test
    public void currentLocationWithoutAProviderLeavesTheFieldEmpty() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both GPS and network are disabled, so no fix can reach the screen.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        openSetting("My Visit Location");
        String shown = device.texts().toString();
        // Field 1's shown value is just a comma, with no place on either side of it.
        assertTrue(shown, shown.contains("[1] null: ,"));
    }

    @Test
    public void distancesShowInMilesAndAManualPharmacyMustBeInTheVisitState() throws Exception {
        // A number is rounded to one decimal and gets " mi", so "2.4567" gives "2.5 mi". The
        // non-numeric "n/a" comes back as it was.
        assertEquals("2.5 mi", DistanceFormatter.format("2.4567"));
        assertEquals("n/a", DistanceFormatter.format("n/a"));
        // The screen has one state field and a Save button whose action needs validation, so the
        // check runs before pharmacies/add is sent.
        BaseScreen manual = device.showScreen("{\"name\": \"ManualPharmacy\", \"osController\": {\"iOS\":"
                + " \"ManualPharmacyViewController\"}, \"progress\": 1, \"fields\": [{\"name\":"
                + " \"manual_pharmacy.address.state_province\", \"type\": \"formTextField\", \"title\": \"State\"},"
                + " {\"name\": \"save\", \"type\": \"callToActionButton\", \"title\": \"Save Pharmacy\","
                + " \"action\": {\"type\": \"url\", \"value\": \"pharmacies/add\", \"needsValidation\": true}}]}");
        // The visit's state goes straight into the form params as TX. Typing OH makes the
        // pharmacy's state differ, so validation shows the same-state error.
        manual.formParams.params.put("state", "TX");
        device.type(1, "OH");
        device.tap("Save Pharmacy");
        assertTrue(device.texts().toString(),
                device.texts().contains("The pharmacy you select must be in the same state as your visit."));
    }
}
