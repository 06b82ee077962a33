/*
 * Callbacks through which PermissionRequestType reports one outcome of a permission or service
 * check.
 */
package app.ui

public interface PermissionRequestHandler {
    public fun onError(type: PermissionRequestType, e: java.lang.Exception)

    public fun onGranted(type: PermissionRequestType)

    public fun onPermissionNeeded(type: PermissionRequestType)

    public fun onPermissionRationale(type: PermissionRequestType)

    public fun onServiceDisabled(type: PermissionRequestType)
}
