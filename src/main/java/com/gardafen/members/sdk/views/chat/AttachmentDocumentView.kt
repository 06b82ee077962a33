/*
 * Shows a chat document attachment as one horizontal row: a description text and a document icon,
 * with the whole row clickable. bindField stores the message and direction, fills the text from
 * the first attachment's extension and size, and places the icon before or after the text
 * depending on direction. setHeader reads the stored message to build the accessibility delegate,
 * so it must run after bindField, or the lateinit chatMessage throws.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import a11y.AttachmentWithSenderDelegate
import app.base.BaseScreen
import app.res.DrawableIds
import app.res.ItemIds
import app.res.LayoutRes
import app.res.ViewIds
import app.ui.FontFactory
import app.ui.util.AttachmentJsonReader
import chat.ChatMessage
import colors.ColorManager
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.setFont
import com.gardafen.members.sdk.views.TDTextView
import palette.ColorRole

@SuppressLint("ViewConstructor")
class AttachmentDocumentView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ChatFieldBinder {
    private var currentField: FormField? = null
    /**
     * Set only in bindField; buildDescription, buildDocumentModel and setHeader all read it.
     */
    private lateinit var chatMessage: ChatMessage
    /**
     * Decides in addAttachmentIcon which side of the text the icon goes on.
     */
    private var isOutgoing: Boolean = false
    private val descriptionTextView by lazy { findViewById<TDTextView>(ItemIds.documentDescription) }

    init {
        inflate(context, LayoutRes.attachmentDocumentView, this)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // The same spacing dimension becomes the left and right padding, while top and bottom
        // padding stay as they were.
        resources.getDimension(ViewIds.attachmentSpacing).toInt().apply {
            setPadding(this, paddingTop, this, paddingBottom)
        }
    }

    /**
     * The extension goes on a second line, and the formatted size follows only when it is above
     * zero, e.g. "Report" with extension "pdf" and 2048 bytes gives "Report\npdf | " plus
     * formatFileSize(2048), while a zero-byte file gets no size part.
     */
    private fun buildDescription(description: String): String {
        val extension = chatMessage.attachmentData?.get(0)?.attachmentExtension

        return buildString {
            append(description)
            append("\n")
            append(extension)
            chatMessage.attachmentData?.get(0)?.fileSizeBytes?.let {
                if (it > 0) {
                    append(" | ")
                    append(AttachmentJsonReader.formatFileSize(it))
                }
            }
        }
    }

    private fun addAttachmentIcon() {
        val view = ImageView(context)
        val iconSize = resources.getDimensionPixelSize(ViewIds.attachmentSpacing)
        view.setImageResource(DrawableIds.documentIcon)

        resources.getDimensionPixelSize(ViewIds.attachmentIconPadding).also {
            view.setPadding(it, it, it, it)
        }

        view.setBackgroundResource(DrawableIds.documentIconBackground)

        // Outgoing rows put the icon first (index 0) with a gap after it; incoming rows append it
        // after the existing children with a gap before it. The gap reuses the attachmentSpacing
        // dimension.
        val index: Int
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            if (isOutgoing) {
                marginEnd = iconSize
                index = 0
            } else {
                marginStart = iconSize
                index = childCount
            }
            view.layoutParams = this
        }
        addView(view, index)
    }

    /**
     * An empty array stands in when the message has no attachments, so the delegate always
     * receives a list.
     */
    private fun buildDocumentModel(senderName: String, sentAt: String): AttachmentWithSenderDelegate {
        return AttachmentWithSenderDelegate(
            view = this,
            senderName = senderName,
            subtitle = descriptionText(chatMessage.data),
            attachmentList = chatMessage.attachmentData ?: arrayOf(),
            sentAt = sentAt
        )
    }

    private fun setOtherDescription(description: String) {
        with(descriptionTextView) {
            setFont(FontFactory.fontRegular())
            text = buildDescription(description)
        }
    }

    override fun bindField(field: FormField, chatMessage: ChatMessage, isOutgoing: Boolean, controller: BaseScreen, colorManager: ColorManager) {
        currentField = field
        this.chatMessage = chatMessage
        this.isOutgoing = isOutgoing

        setOtherDescription(descriptionText(chatMessage.data))
        descriptionTextView.setTextColor(colorManager.getColorInt(ColorRole.TEXT))
        addAttachmentIcon()

        setOnClickListener { onAttachmentClicked(controller, chatMessage, it) }
    }

    override fun setHeader(senderName: String, sentAt: String) {
        // The row itself is marked important so accessibility services take it up, described by
        // the delegate set below.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setAccessibilityDelegate(this, buildDocumentModel(senderName, sentAt))
    }

    private fun onAttachmentClicked(controller: BaseScreen, chatMessage: ChatMessage, view: View) {
        // Only the first attachment's action is run, and no form field is passed along with it.
        controller.performAction(chatMessage.attachmentData?.get(0)?.action, null)
    }
}
