/*
 * Shows a chat image attachment: a main image with up to two small previews, an optional
 * description text, and a clickable image group. bindField must run first, because it stores the
 * controller and message and looks up llImagesGroup, which the image binding, background and
 * accessibility code rely on. bindImages spreads the attachments over the three image slots,
 * drawing document types as an icon and loading other types from their URL. setHeader then puts
 * accessibility delegates on the image group and, when the message says more than the attachment
 * description, on the description text.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import a11y.AttachmentAccessibilityDelegate
import a11y.MessageAccessibilityDelegate
import app.base.BaseScreen
import app.res.ColorRes
import app.res.ItemIds
import app.res.LayoutRes
import app.res.ViewIds
import app.ui.DimenUtils
import app.ui.FontFactory
import app.ui.util.AttachmentJsonReader
import app.ui.util.getActionEventStates
import chat.AttachmentData
import chat.ChatMessage
import colors.ColorManager
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.setFont
import androidx.cardview.widget.CardView
import fieldaction.FieldActionEvent
import imageloader.ImageLoader
import palette.ColorRole

@SuppressLint("ViewConstructor")
class AttachmentImageView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ChatFieldBinder {

    /**
     * Inflated here so that bindField can look up the child views by id.
     */
    init {
        inflate(context, LayoutRes.attachmentImageView, this)
    }

    /**
     * Assigned in bindField before images are bound, because openImage needs its activity to load
     * images.
     */
    private lateinit var controller: BaseScreen
    private lateinit var chatMessage: ChatMessage
    /**
     * Looked up in bindField; applyBackground and setHeader use it, so setHeader must follow
     * bindField.
     */
    private lateinit var llImagesGroup: LinearLayout
    private var imageDescriptionView: TextView? = null

    /**
     * Runs the field's own action first, then reports a click event together with the field's
     * action-event states.
     */
    private fun onImageGroupClicked(controller: BaseScreen, field: FormField, view: View) {
        controller.performAction(field.action, field)
        controller.handleActionEvent(FieldActionEvent.ON_CLICK_EVENT, getActionEventStates(field))
    }

    private fun buildImagesModel(senderName: String, sentAt: String): AttachmentAccessibilityDelegate {
        return AttachmentAccessibilityDelegate(
            view = llImagesGroup,
            senderName = senderName,
            attachments = chatMessage.attachmentData ?: arrayOf(),
            sentAt = sentAt
        )
    }

    /**
     * Loads nothing and returns null when the attachment has no URL.
     */
    private fun openImage(view: ImageView, attachment: AttachmentData): Unit? =
        attachment.url?.let { url ->
            ImageLoader.loadImage(controller.activity, url, view, null, false)
        }

    @SuppressLint("DefaultLocale")
    private fun bindImageView(view: ImageView, attachment: AttachmentData?): Any? {
        if (attachment == null) {
            return null
        }

        val attachmentType = attachment.type

        // Document attachments get a static icon on a fixed background with padding, instead of a
        // loaded picture.
        if (attachmentType == "document") {
            AttachmentJsonReader.setAttachmentIcon(view, attachment)
            view.setBackgroundColor(ContextCompat.getColor(view.context, ColorRes.documentPreviewBackground))
            val padding = DimenUtils.getDimenPixelOffset(view.context, ViewIds.documentPreviewPadding)
            view.setPadding(padding, padding, padding, padding)
            view.scaleType = ImageView.ScaleType.FIT_CENTER
        } else {
            return openImage(view, attachment)
        }

        return view
    }

    private fun bindImages(attachments: Array<out AttachmentData?>?): Any? {
        if (attachments == null) {
            return null
        }

        val imageGroup = findViewById<ViewGroup>(ItemIds.smallImagesGroup)
        val ivAttachmentImage = findViewById<ImageView>(ItemIds.ivAttachmentImage)
        val ivBottomSmall = findViewById<ImageView>(ItemIds.ivBottomSmall)
        val ivTopSmall = findViewById<ImageView>(ItemIds.ivTopSmall)

        // One attachment hides the small-image column; two hide the bottom slot; three or more
        // widen the column and show only the first three. An empty array binds nothing.
        return when (attachments.size) {
            0 -> null
            1 -> {
                imageGroup.visibility = View.GONE
                bindImageView(ivAttachmentImage, attachments[0])
            }
            2 -> {
                ivBottomSmall.visibility = View.GONE
                bindImageView(ivAttachmentImage, attachments[0])
                bindImageView(ivTopSmall, attachments[1])
            }
            else -> {
                // Only this branch sets the column width, taking it from the imageGroupWidth
                // dimension.
                val params = imageGroup.layoutParams
                params.width = DimenUtils.getDimenPixelOffset(context, ViewIds.imageGroupWidth)
                imageGroup.layoutParams = params
                bindImageView(ivAttachmentImage, attachments[0])
                bindImageView(ivTopSmall, attachments[1])
                bindImageView(ivBottomSmall, attachments[2])
            }
        }
    }

    /**
     * color is the BACKGROUND role color passed in from bindField.
     */
    private fun applyBackground(isOutgoing: Boolean, color: Int) {
        findViewById<CardView>(ItemIds.cardView)?.apply {
            setBackgroundColor(color)
        }

        // The images container is made visible on every bind, whatever the direction.
        findViewById<View>(ItemIds.imagesContainer).visibility = View.VISIBLE

        if (isOutgoing) {
            // bringChildToFront moves the small-image column to the end of llImagesGroup's child
            // order, so outgoing messages lay it out after the main image; the main image then
            // trades its start margin for an end margin.
            llImagesGroup.bringChildToFront(findViewById<View>(ItemIds.smallImagesGroup))
            val imageView = findViewById<ImageView>(ItemIds.ivAttachmentImage)
            // This cast needs the main image's parent to hand out LinearLayout params; params of
            // any other type would throw here.
            val layoutParams = imageView.layoutParams as LayoutParams
            layoutParams.marginStart = 0
            layoutParams.marginEnd = DimenUtils.getDimenPixelOffset(context, ViewIds.imageMarginEnd)
            imageView.layoutParams = layoutParams
        }
    }

    private fun setImageDescription(description: String) {
        // Nothing happens when the layout has no description view.
        imageDescriptionView?.let {
            with(it) {
                setFont(FontFactory.fontRegular())
                text = description
            }
        }
    }

    override fun bindField(field: FormField, chatMessage: ChatMessage, isOutgoing: Boolean, controller: BaseScreen, colorManager: ColorManager) {
        this.controller = controller
        this.chatMessage = chatMessage

        val attachmentData = chatMessage.attachmentData
        // controller and llImagesGroup are assigned before applyBackground and bindImages run,
        // since both read them.
        llImagesGroup = findViewById(ItemIds.llImagesGroup)
        imageDescriptionView = findViewById(ItemIds.imageDescription)

        applyBackground(isOutgoing, colorManager.getColorInt(ColorRole.BACKGROUND))
        bindImages(attachmentData)
        setImageDescription(descriptionText(chatMessage.data))
        imageDescriptionView?.setTextColor(colorManager.getColorInt(ColorRole.TEXT))

        llImagesGroup.setOnClickListener { view -> onImageGroupClicked(controller, field, view) }
    }

    override fun setHeader(senderName: String, sentAt: String) {
        ViewCompat.setAccessibilityDelegate(llImagesGroup, buildImagesModel(senderName, sentAt))

        val message = chatMessage.data.field.text
        val description = chatMessage.attachmentData?.lastOrNull()?.description

        imageDescriptionView?.apply {
            // The text is hidden from accessibility when the message is empty or equals the last
            // attachment's description after trimming, e.g. message " Sunset " and description
            // "Sunset"; a null description never matches, so the text stays readable.
            if (message.isNullOrEmpty() || message.trim() == description?.trim()) {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            } else {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

                // Otherwise the text gets its own delegate that announces the message with its
                // sender and time.
                ViewCompat.setAccessibilityDelegate(
                    this,
                    MessageAccessibilityDelegate(
                        view = this,
                        title = message,
                        senderName = senderName,
                        sentAt = sentAt
                    )
                )
            }
        }
    }
}
