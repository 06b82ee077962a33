package app.messagecenter

import android.view.ViewGroup
import app.base.BaseScreen
import app.ui.AppUtils
import app.ui.DateLabelFormatter
import app.ui.isInCurrentWeek
import app.ui.isSameDay
import app.ui.isToday
import app.ui.isYesterday
import app.ui.util.localize
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.chat.ChatFieldHost
import com.gardafen.members.sdk.views.chat.DateDelimiterView
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import java.util.Locale

object DateHeaders {

    private val formatter: DateTimeFormatter

    init {
        // Timestamps carry a numeric zone offset; strings in any other shape fall through to the
        // parse fallback.
        formatter =
            DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ssZ")
    }

    /**
     * Walks the children in place, inserting a date header before the first message of each day
     * and dropping headers that repeat a date or follow another header, so index is adjusted after
     * every insert or removal.
     */
    fun insertDelimiters(vc: BaseScreen, containerView: ViewGroup) {
        var currentHeader: DateDelimiterView? = null
        var currentHeaderIsToday: Boolean? = null
        var index = 0
        while (index < containerView.childCount) {
            val child = containerView.getChildAt(index)
            if (child is ChatFieldHost) {
                val textField = child
                val dateString = textField.chatMessage.data.timestamp
                // Messages are truncated to midnight so that comparisons with headers work by day.
                val timestamp = if (dateString != null) parseDate(dateString)?.withTimeAtStartOfDay() else null
                val currentHeaderTimestamp: DateTime? = currentHeader?.field?.data?.get(
                    "dateTime"
                ) as? DateTime

                // this message is for an earlier day than the current header, so the header is
                // removed (app.ui's isBefore: the days of the header and of the message compared)
                if (timestamp != null && currentHeaderTimestamp != null &&
                    timestamp.withTimeAtStartOfDay().isBefore(currentHeaderTimestamp.withTimeAtStartOfDay())
                ) {
                    containerView.removeView(currentHeader)
                    // Removing the header, which sits before this child, shifts this message one
                    // place left.
                    index -= 1
                }

                // no delimiter is needed without a timestamp
                // or when the current header has the same date as this message
                if (timestamp == null || (currentHeaderTimestamp != null && currentHeaderTimestamp.isSameDay(
                        timestamp
                    ))
                ) {
                    // Reset so that the next delimiter met is only dropped when it shares the
                    // date.
                    currentHeaderIsToday = false
                    index += 1
                    continue
                }

                // When insertion fails, currentHeader becomes null, so the next delimiter is kept
                // unconditionally.
                currentHeader = bindDelimiter(timestamp, vc, containerView, index)
                // step over the inserted delimiter as well as this message
                index += 2
                currentHeaderIsToday = false
                continue
            }

            if (child is DateDelimiterView) {
                // remove this delimiter if it has the current header's date or directly follows another delimiter
                if (currentHeader != null) {
                    val nextFieldTimestamp = child.field?.data?.get("dateTime") as? DateTime
                    val currentHeaderTimestamp: DateTime? =
                        currentHeader.field?.data?.get("dateTime") as? DateTime

                    if ((nextFieldTimestamp != null &&
                            currentHeaderTimestamp != null && currentHeaderTimestamp.isSameDay(
                            nextFieldTimestamp
                        )) ||
                        currentHeaderIsToday == true
                    ) {
                        containerView.removeViewAt(index)
                        index -= 1
                    }
                }

                // A following delimiter with no message between them is removed because of this
                // flag.
                currentHeaderIsToday = true
                currentHeader = child
            }
            index += 1
        }
    }

    /**
     * Inserts a delimiter for [timestamp] at [index] and returns its view, or null if none was added.
     */
    private fun bindDelimiter(
        timestamp: DateTime,
        vc: BaseScreen,
        containerView: ViewGroup,
        index: Int
    ): DateDelimiterView? {
        val field = createDelimiter(timestamp)

        return if (vc.addField(containerView, index, field)) {
            // Reads back the view at index because insertFieldView only reports success.
            containerView.getChildAt(index) as? DateDelimiterView
        } else {
            null
        }
    }

    /**
     * Parse the date string coming from the backend with [formatter], falling back to
     * [AppUtils.parsePlusRawDateLocal] when that fails.
     *
     * @param date the date string coming from the data.
     * @return a joda [DateTime] from the passed in date string, or null.
     */
    private fun parseDate(date: String): DateTime? =
        try {
            formatter.parseDateTime(date)
        } catch (e: Exception) {
            // Any parse exception, not only format errors, routes to the fallback parser, which
            // may still return null.
            AppUtils.parsePlusRawDateLocal(date)
        }

    /**
     * Creates a delimiter header field.
     * The name of the field will be used as the text displayed to the user.
     *
     * @param timestamp The joda time that will be converted to a string by [formatDateLabel].
     * @return A FormField representing a date header.
     */
    private fun createDelimiter(timestamp: DateTime): FormField {
        // The uppercased label also serves as the field name, so two headers for the same day
        // share a name.
        val dateString = formatDateLabel(timestamp).uppercase()

        val delimiter = FormField()
        delimiter.title = dateString
        delimiter.type = "dateDelimiter"
        delimiter.name = dateString
        // Stored under the "dateTime" key that insertDelimiters reads back to compare headers.
        delimiter.data["dateTime"] = timestamp
        return delimiter
    }

    /**
     * Formats date label
     *
     * @param date the date to format
     * @return formatted date
     */
    private fun formatDateLabel(date: DateTime): String =
        when {
            // A missing translation yields an empty label rather than null.
            date.isToday() -> "TODAY".localize() ?: ""
            date.isYesterday() -> "YESTERDAY".localize() ?: ""
            date.isInCurrentWeek() -> date.dayOfWeek().getAsText(Locale.getDefault())
            else -> DateLabelFormatter.formatDate(date)
        }

    /**
     * Removes all date delimiter fields from the screen.
     * @param screen to remove all date header fields from.
     */
    fun removeDelimiterFields(screen: Screen) {
        val fields = screen.fields
        // Matches the type set in createDelimiter, so headers are dropped before the screen's
        // fields are rebuilt.
        fields.removeAll { it.type == "dateDelimiter" }
    }
}
