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
import com.gardafen.members.sdk.views.MapContainerView;

import app.activity.ActivityExtra;
import app.activity.ActivityType;
import app.base.BaseScreen;
import app.ui.LocationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class PharmacyMapScreen2 extends BaseScreen {

    private FormField mapField;
    private pa.d_2 mapView;
    private pa.c_2 googleMap;
    private LatLng defaultLocation = new LatLng(40.748368, -73.985809);
    private int defaultZoom = 15;
    private ArrayList<String> addresses;
    private ArrayList<ra.c_2> markers;

    @Override
    public void bindScreen(Screen screenData) {
        super.bindScreen(screenData);

        this.mapField = FormField.getFieldByName(screenData.fields, "pharmacyMap");
        if (this.mapField == null || this.mapField.view == null) return;

        this.mapView = (MapContainerView) this.mapField.view;
        // The container's lifecycle is driven by hand from the screen callbacks below, starting
        // here.
        this.mapView.b(null);
        this.mapView.g();
        this.mapView.a(new pa.f_2() {
            @Override
            public void a(final pa.c_2 googleMap) {
                PharmacyMapScreen2.this.googleMap = googleMap;
                PharmacyMapScreen2.this.googleMap.i(1);

                if (LocationHelper.hasLocationPermission(activity)) {
                    PharmacyMapScreen2.this.googleMap.j(true);
                    PharmacyMapScreen2.this.googleMap.f().b(true);
                }

                PharmacyMapScreen2.this.googleMap.h(true);
                PharmacyMapScreen2.this.googleMap.f().a(true);
                PharmacyMapScreen2.this.googleMap.g(pa.b_2.b(defaultLocation, defaultZoom));
                placeMarkers();

                PharmacyMapScreen2.this.googleMap.k(new pa.c_2.b_2() {
                    @Override
                    public boolean a(ra.c_2 marker) {
                        // Returning false for a marker without title or snippet leaves the map's
                        // default tap behaviour in place.
                        if (marker.c() == null || marker.b() == null) return false;

                        openInMapsDialog(marker);
                        return true;
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mapView.c();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mapView.e();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.mapView.f();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.mapView.g();
    }

    @Override
    public void onActivityEvent(ActivityType presentingActivity, HashMap<ActivityExtra, Object> extras) {
        super.onActivityEvent(presentingActivity, extras);
        // The location layer is toggled with visibility so it only runs while the screen is shown
        // and the map is ready.
        if (LocationHelper.hasLocationPermission(activity) && this.googleMap != null) {
            this.googleMap.j(true);
        }
    }

    @Override
    public void onHidden() {
        super.onHidden();
        if (LocationHelper.hasLocationPermission(activity) && this.googleMap != null) {
            this.googleMap.j(false);
        }
    }

    public void setAddresses(ArrayList<String> addresses) {
        this.addresses = addresses;
    }

    private void openInMapsDialog(ra.c_2 marker) {
        // The coordinates are wrapped in angle brackets and the marker title is appended in
        // parentheses as the label for the geo query.
        final Uri locationUrl = Uri.parse("geo:<" + marker.a().latitude + ">,<" + marker.a().longitude + ">?q=<" + marker.a().latitude + ">,<" + marker.a().longitude + ">(" + marker.c() + ")");
        final Intent locationIntent = new Intent(Intent.ACTION_VIEW, locationUrl);
        // Pinning the package means the intent only resolves when that maps app is installed;
        // startActivity is not guarded here.
        locationIntent.setPackage("com.google.android.apps.maps");
        ArrayList<FormField> fields = new ArrayList<FormField>();
        String barColor = screenData.barColor;
        FormField field = new FormField();
        field.title = SdkTracker.appTheme.localize("Okay");
        field.color = barColor;
        // A blank or white bar colour would leave the Okay button unreadable, so the screen
        // background is used, falling back to lightBlue when that is also white or clear.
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
                // The form-open flag is set before leaving the app so the return is treated as
                // coming back from a form.
                activity.setFormOpen(true);
                activity.startActivity(locationIntent);
            }
        };
        fields.add(field);
        activity.showDialog(SdkTracker.appTheme.localize("Go to Maps"), null, SdkTracker.appTheme.localize("You will be redirected to Google Maps"), activity.getString(android.R.string.cancel), fields, false, null);
    }

    private void placeMarkers () {
        // Markers are only placed once both the address list and the map exist; setAddresses alone
        // does not trigger placement.
        if (this.addresses == null || this.addresses.size() <= 0 || !Geocoder.isPresent() || this.googleMap == null) {
            return;
        }

        // Geocoding runs synchronously on the calling thread, once per address.
        Geocoder gc = new Geocoder(this.activity, Locale.ENGLISH);
        List<Address> addrList = new ArrayList<Address>();

        for (String pharmacyAddress : this.addresses) {
            try {
                if (pharmacyAddress.length() > 0) {
                    // only the part before the "(" is geocoded
                    String rawAddress = pharmacyAddress.substring(0, pharmacyAddress.indexOf("("));
                    List<Address> allAddresses = gc.getFromLocationName(rawAddress, 1);
                    // An address the geocoder cannot resolve is skipped silently rather than
                    // failing the rest.
                    if (allAddresses.size() > 0) {
                        Address address = allAddresses.get(0);
                        Bundle extras = new Bundle();
                        // The text sent to the geocoder is kept on the result so the marker can
                        // show it as its snippet.
                        extras.putString("rawAddress", rawAddress);
                        address.setExtras(extras);
                        addrList.add(address);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Existing markers are cleared first so repeated calls do not stack duplicates.
        this.googleMap.d();
        this.markers = new ArrayList<ra.c_2>();
        for (Address address : addrList) {
            ra.d_2 options = new ra.d_2();
            options.E0(new LatLng(address.getLatitude(), address.getLongitude()));
            options.G0(address.getFeatureName());
            options.F0(address.getExtras().getString("rawAddress", address.getFeatureName()));

            ra.c_2 marker = this.googleMap.a(options);
            this.markers.add(marker);
        }

        // One marker centres the camera at the default zoom; several fit a bounds box with 10 px
        // padding; none leaves the default location in view.
        if (this.markers.size() == 1) {
            this.googleMap.g(pa.b_2.b(this.markers.get(0).a(), defaultZoom));
        } else if (this.markers.size() > 1) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (int z = 0; z < this.markers.size(); z++) {
                builder.include(this.markers.get(z).a());
            }

            LatLngBounds bounds = builder.build();
            this.googleMap.g(pa.b_2.a(bounds, 10));
        }
    }

}
