/*
 * Handles the CALL_PHONE permission result for a CallPhoneAction. For request code 34567, a grant
 * starts the stored call intent through the parent's screen. A denial clears externalActivityOpen
 * and shows a localized error. Any other code is ignored but leaves externalActivityOpen true.
 */
package app.base;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.gardafen.members.sdk.SdkTracker;

import app.ui.PermissionResultListener;

class CallPermissionListener implements PermissionResultListener {
    final CallPhoneAction parent;
    final Intent intent;

    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        parent.screen.activity.externalActivityOpen = true;
        if (requestCode == 34567) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                parent.screen.startActionIntent(this.intent, parent.action);
            } else {
                parent.screen.activity.externalActivityOpen = false;
                parent.screen.activity.showError(SdkTracker.appTheme.localize("Phone permission denied"));
            }
        }
    }

    CallPermissionListener(CallPhoneAction parent, Intent intent) {
        this.parent = parent;
        this.intent = intent;
    }
}
