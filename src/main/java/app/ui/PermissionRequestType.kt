/*
 * Permission and service checks, each with a string key. Each constant's handleRequest checks the
 * current state and reports one outcome to a PermissionRequestHandler. The Bluetooth,
 * fine-location and video checks call back before they return. The location-service check reports
 * from the AppUtils.checkLocationSettings callback, so its timing depends on that call.
 */
package app.ui

import android.Manifest
import android.app.Activity

public enum class PermissionRequestType(private val key: String) {

    SERVICE_BLUETOOTH("service_bluetooth") {
        override fun handleRequest(
            requestHandler: PermissionRequestHandler,
            activity: Activity
        ) {
            if (AppUtils.isBluetoothEnabled()) {
                requestHandler.onGranted(this)
            } else {
                requestHandler.onServiceDisabled(this)
            }
        }
    },

    SERVICE_LOCATION("service_location") {
        override fun handleRequest(
            requestHandler: PermissionRequestHandler,
            activity: Activity
        ) {
            // A successful settings check gives onGranted, and a failure passes its exception to
            // onError. This constant never reports onServiceDisabled.
            AppUtils.checkLocationSettings(
                activity,
                object : AppUtils.LocationCallback {
                    override fun onSuccess(locationSettingsResponse: com.google.android.gms.location.LocationSettingsResponse) {
                        // Uses the named constant because inside the anonymous callback object,
                        // this would refer to the callback, not the enum constant.
                        requestHandler.onGranted(SERVICE_LOCATION)
                    }

                    override fun onFailure(e: java.lang.Exception) {
                        requestHandler.onError(SERVICE_LOCATION, e)
                    }
                }
            )
        }
    },

    PERMISSION_LOCATION("permission_location") {
        override fun handleRequest(
            requestHandler: PermissionRequestHandler,
            activity: Activity
        ) {
            if (AppUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestHandler.onGranted(this)
            } else {
                // A missing fine-location permission goes to onPermissionRationale. Missing video
                // permissions go to onPermissionNeeded, so handlers get different callbacks for
                // the same missing-permission state.
                requestHandler.onPermissionRationale(this)
            }
        }
    },

    PERMISSIONS_VIDEO("permissions_video") {
        override fun handleRequest(
            requestHandler: PermissionRequestHandler,
            activity: Activity
        ) {
            if (AppUtils.hasAllPermissions(activity, MediaPermissions.PERMISSIONS)) {
                requestHandler.onGranted(this)
            } else {
                requestHandler.onPermissionNeeded(this)
            }
        }
    };

    fun getKey(): String = this.key

    /**
     * The default does nothing, so a new constant that skips the override would never call the
     * handler. All four current constants override it.
     */
    open fun handleRequest(
        requestHandler: PermissionRequestHandler,
        activity: Activity
    ) {}
}
