/*
 * Tells DiffUtil how two NotificationItem lists differ, matching rows by their Notification2
 * value.
 */
package app.notification

import androidx.recyclerview.widget.DiffUtil

class NotificationDiffCallback(
    private val oldItems: List<NotificationItem>,
    private val newItems: List<NotificationItem>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldItems.size
    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition].notification == newItems[newItemPosition].notification
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Same test as areItemsTheSame, so a row whose text changed but whose notification is
        // equal counts as unchanged and is not rebound.
        return oldItems[oldItemPosition].notification == newItems[newItemPosition].notification
    }

}
