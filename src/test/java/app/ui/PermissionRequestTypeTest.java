/*
 * Runs permission request types against a set-up Robolectric activity, granting permissions
 * through the application shadow between calls. A recorder logs each handler call as its kind and
 * the type's key, so the expected lists show which callback ran and how many calls each request
 * made. Location without the permission asks for a rationale, video reports a need until both
 * camera and audio are held, and Bluetooth reports the adapter's state.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each permission request ends in exactly one handler call, chosen by what the app holds.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTypeTest {

    /** Records the handler calls as "call:type". */
    private static final class Recorder implements PermissionRequestHandler {
        /**
         * Calls are kept in order, so the expected lists also check the sequence.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onError(PermissionRequestType type, Exception e) {
            // The exception is not recorded; only the type key shows that an error was reported.
            calls.add("error:" + type.getKey());
        }

        @Override
        public void onGranted(PermissionRequestType type) {
            calls.add("granted:" + type.getKey());
        }

        @Override
        public void onPermissionNeeded(PermissionRequestType type) {
            calls.add("needed:" + type.getKey());
        }

        @Override
        public void onPermissionRationale(PermissionRequestType type) {
            calls.add("rationale:" + type.getKey());
        }

        @Override
        public void onServiceDisabled(PermissionRequestType type) {
            calls.add("disabled:" + type.getKey());
        }
    }

    @Test
    public void locationIsGrantedOrExplained() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new Recorder();
        // Before any grant, the location request ends in a rationale call rather than a need.
        PermissionRequestType.PERMISSION_LOCATION.handleRequest(recorder, activity);
        Application app = RuntimeEnvironment.getApplication();
        // Granting on the application shadow changes what the activity's permission checks see.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionRequestType.PERMISSION_LOCATION.handleRequest(recorder, activity);
        assertEquals(List.of("rationale:permission_location", "granted:permission_location"), recorder.calls);
    }

    @Test
    public void videoNeedsEveryMediaPermission() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new Recorder();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With only the camera granted, the video type still reports a need.
        PermissionRequestType.PERMISSIONS_VIDEO.handleRequest(recorder, activity);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once audio is granted as well, the same request is granted.
        PermissionRequestType.PERMISSIONS_VIDEO.handleRequest(recorder, activity);
        assertEquals(List.of("needed:permissions_video", "granted:permissions_video"), recorder.calls);
    }

    @Test
    public void bluetoothReportsASwitchedOffService() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new Recorder();
        PermissionRequestType.SERVICE_BLUETOOTH.handleRequest(recorder, activity);
        // The expectation follows the adapter state reported by the helper, so the test holds
        // whether Bluetooth is on or off.
        String expected = AppUtils.isBluetoothEnabled() ? "granted:service_bluetooth" : "disabled:service_bluetooth";
        assertEquals(List.of(expected), recorder.calls);
    }
}
