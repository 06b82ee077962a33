/*
 * Shows pharmacy addresses as markers on a map inside a form screen and offers to open a tapped
 * pharmacy in an external maps app. bindScreen finds the "pharmacyMap" field and starts its map
 * view. Once the map is ready, it sets up the camera and calls placeMarkers. placeMarkers geocodes
 * the list given earlier through setAddresses on a background thread, then adds the markers on the
 * UI thread. A tapped marker with a title and snippet opens a confirmation dialog whose button
 * launches the maps intent, and the lifecycle overrides forward each step to the map view.
 */
package app.screens2;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.MapFieldView;

import app.activity.ActivityExtra;
import app.activity.ActivityType;
import app.base.BaseScreen;
import app.thread.ThreadFactory;
import app.ui.LocationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class PharmacyMapScreen2 extends BaseScreen {

    private FormField mapField;
    private com.google.android.gms.maps.MapView mapView;
    private com.google.android.gms.maps.GoogleMap googleMap;
    /**
     * Initial camera target, kept until placeMarkers moves the camera; if no address geocodes, the
     * map stays here.
     */
    private LatLng defaultLocation = new LatLng(40.748368, -73.985809);
    /**
     * Zoom used both for the initial camera and when exactly one marker is placed.
     */
    private int defaultZoom = 15;
    /**
     * Raw address strings; read only by placeMarkers.
     */
    private ArrayList<String> addresses;
    /**
     * Markers from the latest placeMarkers run, rebuilt on each run and used to fit the camera.
     */
    private ArrayList<com.google.android.gms.maps.model.Marker> markers;

    @Override
    public void bindScreen(Screen screenData) {
        super.bindScreen(screenData);

        this.mapField = FormField.getFieldByName(screenData.fields, "pharmacyMap");
        // Without the field or its view the screen binds with no map, and googleMap stays null.
        if (this.mapField == null || this.mapField.view == null) return;

        this.mapView = (MapFieldView) this.mapField.view;
        // The hosted MapView is driven through its lifecycle by this screen; it is created with no
        // saved state and started before the map is requested.
        this.mapView.onCreate(null);
        this.mapView.onStart();
        this.mapView.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override
            public void onMapReady(final com.google.android.gms.maps.GoogleMap googleMap) {
                PharmacyMapScreen2.this.googleMap = googleMap;
                PharmacyMapScreen2.this.googleMap.setMapType(1);

                // The my-location layer is turned on only when location permission is held;
                // onActivityEvent turns it on again later.
                if (LocationHelper.hasLocationPermission(activity)) {
                    PharmacyMapScreen2.this.googleMap.setMyLocationEnabled(true);
                    PharmacyMapScreen2.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                }

                PharmacyMapScreen2.this.googleMap.setBuildingsEnabled(true);
                PharmacyMapScreen2.this.googleMap.getUiSettings().setCompassEnabled(true);
                // The camera starts at the default location first, because geocoded markers arrive
                // later from another thread.
                PharmacyMapScreen2.this.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(defaultLocation, defaultZoom));
                placeMarkers();

                PharmacyMapScreen2.this.googleMap.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                        // Returning false leaves the tap to the map's default marker handling.
                        // Markers from placeMarkers always get a snippet, so only those whose
                        // feature name is null skip the dialog.
                        if (marker.getTitle() == null || marker.getSnippet() == null) return false;

                        openInMapsDialog(marker);
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Each lifecycle callback is forwarded to the map view so it pauses, resumes, stops and starts
     * with the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mapView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.mapView.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.mapView.onStart();
    }

    @Override
    public void onActivityEvent(ActivityType presentingActivity, HashMap<ActivityExtra, Object> extras) {
        super.onActivityEvent(presentingActivity, extras);
        // Re-enables the my-location layer whenever the screen is presented, which covers
        // permission granted since onMapReady; nothing happens until the map is ready.
        if (LocationHelper.hasLocationPermission(activity) && this.googleMap != null) {
            this.googleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onHidden() {
        super.onHidden();
        // The my-location layer is switched off while the screen is hidden.
        if (LocationHelper.hasLocationPermission(activity) && this.googleMap != null) {
            this.googleMap.setMyLocationEnabled(false);
        }
    }

    /**
     * placeMarkers runs only from onMapReady, so addresses must be set before the map becomes
     * ready; later calls do not redraw markers.
     */
    public void setAddresses(ArrayList<String> addresses) {
        this.addresses = addresses;
    }

    /**
     * Example: a marker at 12.5,-3.25 titled "Main St" gives
     * geo:12.5,-3.25?q=12.5,-3.25(Main%20St). The user must confirm before the intent is launched.
     */
    private void openInMapsDialog(com.google.android.gms.maps.model.Marker marker) {
        // The coordinates are used as the geo point and query, and the encoded marker title is
        // appended in parentheses as the label for the geo query.
        final Uri locationUrl = Uri.parse("geo:" + marker.getPosition().latitude + "," + marker.getPosition().longitude + "?q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude + "(" + Uri.encode(marker.getTitle()) + ")");
        final Intent locationIntent = new Intent(Intent.ACTION_VIEW, locationUrl);
        // Restricting the intent to one package means only that app is asked to handle it.
        locationIntent.setPackage("com.google.android.apps.maps");
        ArrayList<FormField> fields = new ArrayList<FormField>();
        String barColor = screenData.barColor;
        FormField field = new FormField();
        field.title = SdkTracker.appTheme.localize("Okay");
        field.color = barColor;
        // The button color falls back in order: bar color, then background color, then
        // "lightBlue". A "white" bar with a "clear" background gives "lightBlue", and an empty bar
        // color with a "navy" background gives "navy".
        if (barColor.isEmpty() || barColor.equalsIgnoreCase("white")) {
            if (!screenData.backgroundColor.equalsIgnoreCase("white") && !screenData.backgroundColor.equalsIgnoreCase("clear")) {
                field.color = screenData.backgroundColor;
            } else {
                field.color = "lightBlue";
            }
        }
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField formField) {
                // The form is marked open before the activity leaves for the maps app.
                activity.setFormOpen(true);
                activity.startActivity(locationIntent);
            }
        };
        fields.add(field);
        // Only the Okay field launches the intent; the cancel label just closes the dialog.
        activity.showDialog(SdkTracker.appTheme.localize("Go to Maps"), null, SdkTracker.appTheme.localize("You will be redirected to Google Maps"), activity.getString(android.R.string.cancel), fields, false, null);
    }

    private void placeMarkers () {
        // Nothing is placed without addresses, without a geocoder backend on the device, or before
        // the map exists.
        if (this.addresses == null || this.addresses.size() <= 0 || !Geocoder.isPresent() || this.googleMap == null) {
            return;
        }

        // Geocoding runs on a background thread, once per address; the markers are placed back on
        // the UI thread.
        Geocoder gc = new Geocoder(this.activity, Locale.ENGLISH);
        // Filled only by the worker loop and read by the posted UI task after the loop ends, so
        // the post hands the list over.
        List<Address> addrList = new ArrayList<Address>();

        ThreadFactory.Companion.newThread(() -> {
            for (String pharmacyAddress : this.addresses) {
                try {
                    if (pharmacyAddress.length() > 0) {
                        // only the part before the "(" is geocoded
                        String rawAddress = pharmacyAddress.substring(0, pharmacyAddress.indexOf("("));
                        // At most one match is requested. Addresses with no match are dropped, and
                        // an IOException skips only that address.
                        List<Address> allAddresses = gc.getFromLocationName(rawAddress, 1);
                        if (allAddresses.size() > 0) {
                            Address address = allAddresses.get(0);
                            // The geocoded text is kept in the Address extras so the marker
                            // snippet can show it, with the feature name as the fallback.
                            Bundle extras = new Bundle();
                            extras.putString("rawAddress", rawAddress);
                            address.setExtras(extras);
                            addrList.add(address);
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            activity.getHandler().post(() -> {
                // Clearing first makes a repeat run replace the old markers instead of adding to
                // them.
                this.googleMap.clear();
                this.markers = new ArrayList<com.google.android.gms.maps.model.Marker>();
                for (Address address : addrList) {
                    com.google.android.gms.maps.model.MarkerOptions options = new com.google.android.gms.maps.model.MarkerOptions();
                    options.position(new LatLng(address.getLatitude(), address.getLongitude()));
                    options.title(address.getFeatureName());
                    options.snippet(address.getExtras().getString("rawAddress", address.getFeatureName()));

                    com.google.android.gms.maps.model.Marker marker = this.googleMap.addMarker(options);
                    this.markers.add(marker);
                }

                // One marker is centered at the default zoom, and several are fitted into their
                // bounds with 10 px padding. With none, the camera stays where it was.
                if (this.markers.size() == 1) {
                    this.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(this.markers.get(0).getPosition(), defaultZoom));
                } else if (this.markers.size() > 1) {
                    LatLngBounds.Builder builder = LatLngBounds.builder();
                    for (int z = 0; z < this.markers.size(); z++) {
                        builder.include(this.markers.get(z).getPosition());
                    }

                    LatLngBounds bounds = builder.build();
                    this.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 10));
                }
            });
        }, "PharmacyMapScreen2_placeMarkers").start();
    }

}
