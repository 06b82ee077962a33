package com.gardafen.members.sdk.views.chat

import app.base.BaseScreen
import chat.ChatMessageData
import chat.ChatMessage
import colors.ColorManager
import com.gardafen.members.sdk.data.FormField

/**
 * A part of a chat bubble (an attachment, say) that is filled from the bubble's message.
 */
interface ChatFieldBinder {
    /**
     * Fills the view from the message of [field]; [isOutgoing] tells whether the member sent it,
     * and [controller] handles its actions.
     */
    fun bindField(field: FormField, chatMessage: ChatMessage, isOutgoing: Boolean, controller: BaseScreen, colorManager: ColorManager)

    /** Names the sender and the time for accessibility; called after [bindField]. */
    fun setHeader(senderName: String, sentAt: String)
}

/**
 * The text shown with a message's attachments: the message text, or else the description of its
 * last attachment, or else nothing.
 */
internal fun descriptionText(data: ChatMessageData): String =
    data.field.text?.takeIf { it.isNotBlank() }
        ?: data.getAttachmentData()?.lastOrNull()?.description
        ?: ""
