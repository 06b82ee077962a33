package com.gardafen.members.sdk.views.chat

import chat.ChatMessage
import chat.ChatParticipant
import com.gardafen.members.sdk.data.FormField

/**
 * A view that shows one chat message field in a chat: the screen reads its message and field
 * (to place date headers, for instance) and sets the avatar of its sender.
 */
interface ChatFieldHost {
    val chatMessage: ChatMessage
    val viewField: FormField

    /** Shows the sender's avatar picture, or their initials when they have none. */
    fun setAvatarImage(participant: ChatParticipant?)

    /** Shows an avatar picture named by a drawable resource or an image URL. */
    fun setAvatarImage(fileName: String)
}
