/*
 * Base type for list entries. Equality and hashing go only by id, so two items with the same id
 * count as equal.
 */
package chat

import org.json.JSONObject

open class MessageListItem(open val rawData: JSONObject) {
    open var updatedAt: String? = null
    var viewed: Boolean = false
    var id: String = ""

    override fun equals(other: Any?): Boolean = when (other) {
        is MessageListItem -> this.id == other.id
        else -> super.equals(other)
    }

    override fun hashCode(): Int = id.hashCode()
}
