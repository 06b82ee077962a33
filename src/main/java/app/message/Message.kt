package app.message

import app.base.BaseScreen
import org.json.JSONObject

/**
 * A row of a message list: the message text is the row's title and its subject the subtitle; the
 * JSON entry behind it holds its attachments. With [isHtml] the row shows its body as HTML.
 *
 * @param message the message text
 * @param subject the subject of the message
 * @param attachments the JSON entry of the message, with its attachments
 * @param isHtml whether the body is HTML
 * @param controller the screen that lists the message
 */
open class Message(
    message: CharSequence?,
    subject: CharSequence?,
    attachments: JSONObject?,
    isHtml: Boolean = false,
    controller: BaseScreen?
) : CellModel(message, subject, attachments, controller) {
    /**
     * Runs after CellModel's constructor, so this flag replaces its false default.
     */
    init {
        useHTMLBody = isHtml
    }
}
