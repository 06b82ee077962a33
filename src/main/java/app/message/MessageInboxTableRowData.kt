package app.message

import android.text.SpannableStringBuilder
import app.base.BaseScreen
import chat.TDMessageV2
import colors.ColorManager

/**
 * A type of [Message] meant to be displayed as a message in an inbox-style
 * table. The title and subtitle of the backing [TDMessageV2] are mapped
 * to the message body and subject respectively.
 *
 * @property tdMessageV2 the backing inbox message item
 * @property controller the screen controller associated with this message
 * @property rowPosition the position of the row within the inbox table
 * @property colorManager the color manager used to style the row
 */
data class MessageInboxTableRowData (
    val tdMessageV2: TDMessageV2,
    val controller: BaseScreen?,
    val rowPosition: Int? = null,
    val colorManager: ColorManager,
) : Message(
    message = tdMessageV2.title,
    subject = SpannableStringBuilder(tdMessageV2.subtitle),
    attachments = tdMessageV2.rawData,
    isHtml = true,
    controller = controller
)
