/*
 * Click handler that places a phone call to a fixed number. It starts the call at once if
 * CALL_PHONE is already granted; otherwise it asks for the permission and hands the intent to a
 * CallPermissionListener that finishes the work.
 */
package app.base;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.ClickActionListener;

class CallPhoneAction implements ClickActionListener {
    final BaseScreen screen;
    final String phoneNumber;
    final Action action;

    public void onClick(FormField field) {
        // Builds an ACTION_CALL intent with a "tel:" URI, for example "tel:5551234" for
        // phoneNumber "5551234". The number goes into the URI unescaped.
        Intent phoneCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        phoneCallIntent.setData(Uri.parse("tel:" + phoneNumber));
        boolean permissionGranted = screen.activity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
        // If permission is already granted then call
        if (permissionGranted) {
            screen.startActionIntent(phoneCallIntent, action);
        } else {
            // If permission is not granted then request which will lead to a call
            screen.activity.setPermissionResultListener(new CallPermissionListener(this, phoneCallIntent));
            // Marked before the system dialog opens; CallPermissionListener clears it again on a
            // denial.
            screen.activity.externalActivityOpen = true;
            screen.activity.requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, 34567);
        }
    }

    CallPhoneAction(BaseScreen screen, String phoneNumber, Action action) {
        this.screen = screen;
        this.phoneNumber = phoneNumber;
        this.action = action;
    }
}
