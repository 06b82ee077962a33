/*
 * Feeds NotificationItem rows into a RecyclerView: each row is inflated from notification_item,
 * and binding writes the item's text and wires its close button. The owner sets items, onItemClick
 * and textProvider directly. onBindViewHolder reads all three at bind time, so rows bound earlier
 * keep the values that were current then.
 */
package app.notification

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import format.StringFormatter

class NotificationAdapter : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    /**
     * Replacing this list does not notify the adapter here; getItemCount and binding just read it.
     */
    var items: List<NotificationItem> = emptyList()
    var onItemClick: ((NotificationItem) -> Unit)? = null
    var textProvider: StringFormatter? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.notification_item, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        holder.bind(items[position], textProvider, onItemClick)
    }

    override fun getItemCount(): Int = items.size

    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.notification_text)
        private val closeButton: Button = itemView.findViewById(R.id.close_button)

        fun bind(item: NotificationItem,
                 textProvider: StringFormatter?,
                 onClick: ((NotificationItem) -> Unit)?)
        {
            textView.text = item.text

            // With no textProvider, the close button's content description becomes null.
            closeButton.contentDescription = textProvider?.format("Close")

            closeButton.setOnClickListener {
                onClick?.invoke(item)
            }
        }
    }
}
