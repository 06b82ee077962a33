/*
 * Value type pairing a notification type with a creation time; equality and hashing use both
 * fields, so two instances with the same pair match.
 */
package app.notification

class Notification2(
    val type: NotificationType,
    val createdAt: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Notification2) return false

        if (type != other.type) return false
        if (createdAt != other.createdAt) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + createdAt.hashCode()
        return result
    }

    override fun toString(): String {
        return "Notification(type=$type, createdAt=$createdAt)"
    }
}
