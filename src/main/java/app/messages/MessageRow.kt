package app.messages

import app.accessibility.AccessibilityAnnouncer
import app.message.CellModel
import app.ui.FormatterProvider
import com.gardafen.members.sdk.SdkTracker

internal class MessageRow(
    view: com.gardafen.members.sdk.views.rows.MessageRow,
    private val rowData: CellModel
) : AccessibilityAnnouncer<com.gardafen.members.sdk.views.rows.MessageRow>(
        view,
        FormatterProvider.getFormatter(),
        EnabledCheck
    ) {

    /**
     * Builds the spoken body: the lower sub-label, shortened when long, followed by the thread
     * count of the attached message.
     */
    override fun getPrimaryText(): String {
        val builder = StringBuilder()
        rowData.subLabelLower?.let {
            // Long texts are cut at the first space found from index 150 on
            val max =
                if (it.length - 1 > 150) {
                    // The cut lands on the first space at or after index 150. When no space
                    // follows, max becomes the full length, so nothing is dropped.
                    it.toString().indexOf(
                            char = ' ',
                            startIndex = 150
                        )
                        .takeIf { truncateIndex -> truncateIndex != -1 }
                        ?: it.length
                } else {
                    // Short texts are read in full. An exact match with the full length is also
                    // how the code tells that no cut was made.
                    it.length
                }
            val content = it.subSequence(0, max)
            builder.append(content)
            // A cut at a space differs from the full length and triggers the truncation notice.
            // Texts read in full get a plain period instead.
            if (max != it.length) {
                builder.append(". ").append(formatString("Content truncated."))
            } else {
                builder.append(".")
            }
        }
        rowData.tdMessage?.let {
            // A count of zero or one reads as "1 thread.", so the phrase is never plural for a
            // single thread.
            if (it.numThreads > 1) {
                builder.append(" ").append(formatString("%s threads.", it.numThreads))
            } else {
                builder.append(" ").append(formatString("1 thread."))
            }
        }
        return builder.toString()
    }

    override fun getTitle(): String {
        val builder = StringBuilder()
        // Only an explicit false adds "Unread". A null viewed state says nothing.
        if (rowData.viewed == false) {
            builder.append(formatString("Unread message")).append(". ")
        }
        // Eight characters or fewer read as "at <time>", longer labels as "on <date>". The choice
        // rests only on length.
        if (rowData.subLabel.length < 9) { // short labels hold a time, longer ones a date
            builder
                .append(
                    formatString(
                        "Message from %s at %s.",
                        rowData.messageSenderLabel,
                        rowData.subLabel
                    )
                )
        } else {
            builder
                .append(
                    formatString(
                        "Message from %s on %s.",
                        rowData.messageSenderLabel,
                        rowData.subLabel
                    )
                )
        }
        rowData.nameLabel?.let { builder.append(" ").append(it) }
        return builder.toString()
    }

    override fun getHint2(): String {
        return formatString("Double tap to open message")
    }

    /**
     * Spoken output is on only while the voice assistant is enabled and debug mode is off.
     */
    private object EnabledCheck : () -> Boolean {
        override fun invoke(): Boolean =
            SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode
    }
}
