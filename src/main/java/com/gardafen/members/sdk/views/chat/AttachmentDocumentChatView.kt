package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import app.base.BaseScreen
import colors.ColorManager
import com.gardafen.members.sdk.data.FormField

/**
 * A chat message bubble with a document attached: the document (its description, name and size)
 * at the top of the box, over the message text.
 */
@SuppressLint("ViewConstructor")
class AttachmentDocumentChatView(
    context: Context,
    field: FormField,
    colorManager: ColorManager,
    controller: BaseScreen
) : ChatFieldView(context, field, colorManager, controller) {

    override fun bindContent() {
        // super builds the box first. addAttachment finds the box by id and puts the document at
        // its top.
        super.bindContent()
        addAttachment(AttachmentDocumentView(context, null))
    }
}
