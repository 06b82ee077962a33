/*
 * Notification kinds, each with a dismissible flag and a display time.
 */
package app.notification

enum class NotificationType(val isDismissible: Boolean, val displayTime: Long) {
    USER_MUTED(true, 3000L)
    ;
}
