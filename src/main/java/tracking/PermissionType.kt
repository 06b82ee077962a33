/*
 * Permission kinds passed to PermissionListener: location and video.
 */
package tracking

enum class PermissionType {
    LOCATION,
    VIDEO
}
