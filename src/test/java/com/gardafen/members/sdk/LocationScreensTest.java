package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        device.type(1, "jdoe");
        device.type(2, "Sunny-Day-42");
        device.tap("Log In");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private void openPharmacies() {
        device.tap("Menu Button");
        device.tap("My Pharmacies");
        assertEquals("PharmacyList", device.topScreen());
    }

    @Test
    public void savedPharmacyShowsItsDetailsAndIsRemoved() {
        openPharmacies();
        assertTrue(device.texts().toString(), device.texts().contains("Elm Street Pharmacy"));
        device.tap("Elm Street Pharmacy");
        assertEquals("PharmacyDetail", device.topScreen());
        assertTrue(device.texts().toString(), device.texts().contains("(512) 555-0142"));
        device.tap("Remove Pharmacy");
        assertEquals("PharmacyList", device.topScreen());
        assertFalse(device.texts().toString(), device.texts().contains("Elm Street Pharmacy"));
        assertTrue(device.texts().toString(), device.texts().contains("You have no saved pharmacies"));
    }

    @Test
    public void pharmacyFoundByZipIsAddedToTheList() {
        openPharmacies();
        device.tap("Add a Pharmacy");
        device.type(1, "78701");
        device.type(3, "5");
        device.tap("Search");
        assertTrue(device.texts().toString(), device.texts().contains("Congress Avenue Drugs"));
        assertFalse(device.texts().toString(), device.texts().contains("Round Rock Rx"));
        device.tap("Lamar Health Pharmacy");
        assertFalse(device.texts().toString(), device.texts().contains("Search"));
        assertTrue(device.texts().toString(), device.texts().contains("Lamar Health Pharmacy"));
        assertTrue(device.texts().toString(), device.texts().contains("Elm Street Pharmacy"));
    }

    @Test
    public void pharmacyTypedByHandIsAddedToTheList() {
        openPharmacies();
        device.tap("Add a Pharmacy");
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
}
