/*
 * Pairs display text with its Notification2; equality and hashing cover both, so items with equal
 * text but a different type or time differ.
 */
package app.notification

class NotificationItem(
    val text: String,
    val notification: Notification2
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationItem) return false

        if (text != other.text) return false
        if (notification != other.notification) return false

        return true
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        // Standard 31-multiplier combination of the two field hashes.
        result = 31 * result + notification.hashCode()
        return result
    }

    override fun toString(): String {
        return "NotificationItem(text=$text, notification=$notification)"
    }
}
