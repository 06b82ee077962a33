package app.permissions

import tracking.PermissionType

/**
 * Told when the member grants or denies a permission that a screen asked for (location, video).
 */
interface PermissionListener {
    /**
     * The type is passed with each call, so one listener can serve several permission requests.
     */
    fun onPermissionGranted(permissionType: PermissionType)
    fun onPermissionDenied(permissionType: PermissionType)
}
