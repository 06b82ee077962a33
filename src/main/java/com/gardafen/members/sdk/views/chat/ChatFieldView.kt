package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.base.BaseScreen
import app.display.DensityUtils
import app.res.DrawableIds
import app.res.ItemIds
import app.ui.DateLabelFormatter
import app.ui.FontFactory
import app.ui.util.initials
import chat.ChatMessage
import chat.ChatParticipant
import colors.ColorManager
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField
import palette.ColorRole

/**
 * A chat message bubble built from a chat message field: the sender's avatar (their initials)
 * beside a box with the message text, and a details line with the sender and the time under it.
 * A message the member sent (JalriRaOptionRight) sits on the right, with the avatar after the box.
 *
 * The views are built by [bindContent], once, when the bubble is first attached to a window, so
 * that subclasses are fully constructed when they add to the box.
 */
@SuppressLint("ViewConstructor")
open class ChatFieldView(
    context: Context,
    val field: FormField,
    val colorManager: ColorManager,
    val controller: BaseScreen
) : FrameLayout(context) {

    val chatMessage: ChatMessage = ChatMessage.fromField(field)

    /** The sender, or the automatic-response participant when the message names none. */
    val messageParticipant: ChatParticipant =
        field.data["participant"] as? ChatParticipant ?: ChatParticipant.AUTO_RESPONSE_PARTICIPANT

    /** The time of the message ("10:54 AM"), or empty when it has no timestamp. */
    val formattedTimestamp: String = chatMessage.data.timestamp
        ?.takeIf { it.isNotEmpty() }
        ?.let { DateLabelFormatter.parseAndFormatDate(it, TIMESTAMP_PATTERN) }
        ?: ""

    /** The details line under the box; null until the bubble is bound. */
    var tvDetails: TextView? = null
        private set

    private var isBound = false

    /** True for a message the member sent. */
    fun isFromCurrentUser(): Boolean = field.params.contains(OUTGOING_OPTION)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A bubble that is detached and attached again keeps its views and attachments instead of
        // being rebuilt.
        if (!isBound) {
            isBound = true
            bindContent()
        }
    }

    /**
     * Builds the avatar, the box with the message text (hidden until a subclass shows it, or
     * shown at once when the message has text) and the details line.
     */
    open fun bindContent() {
        // Removes anything added before binding, so the bubble holds only the row built here.
        removeAllViews()
        val outgoing = isFromCurrentUser()
        val margin = DensityUtils.intDpToPx(8)

        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = if (outgoing) Gravity.END else Gravity.START
        // The row has 8 dp at the sides and half that, 4 dp, above and below.
        row.setPadding(margin, margin / 2, margin, margin / 2)

        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = if (outgoing) Gravity.END else Gravity.START

        val content = LinearLayout(context)
        content.id = ItemIds.messageContent
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(margin, margin, margin, margin)
        val messageText = TextView(context)
        messageText.id = ItemIds.messageText
        messageText.text = field.text
        messageText.setTextColor(colorManager.getColorInt(ColorRole.TEXT))
        content.addView(messageText)
        // The box is hidden when there is no text. addAttachment shows it again when it adds an
        // attachment.
        content.visibility = if (field.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        column.addView(content, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val details = TextView(context)
        // Empty parts are left out, giving "Sender · 10:54 AM", or just "Sender" when there is no
        // timestamp.
        details.text = listOf(messageParticipant.formattedName, formattedTimestamp)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
        details.setTextColor(colorManager.getColorInt(ColorRole.TIMESTAMP))
        column.addView(details)
        tvDetails = details

        val avatarSize = DensityUtils.intDpToPx(AVATAR_SIZE_DP)
        val avatarRoot = FrameLayout(context)
        avatarRoot.id = ItemIds.messagingBubbleAvatarRoot
        val initials = TextView(context)
        initials.gravity = Gravity.CENTER
        initials.text = messageParticipant.name.initials()
        initials.setBackgroundResource(DrawableIds.avatarBackground)
        initials.setTextColor(colorManager.getColorInt(ColorRole.AVATAR_TEXT))
        avatarRoot.addView(initials, LayoutParams(avatarSize, avatarSize))
        // The avatar lines up with the bottom of the box, above the details line.
        val avatarParams = LinearLayout.LayoutParams(avatarSize, avatarSize)
        avatarParams.gravity = Gravity.BOTTOM
        avatarParams.bottomMargin = DensityUtils.intDpToPx(DETAILS_HEIGHT_DP)
        // The gap always lies between the avatar and the box: before the avatar on outgoing
        // messages, after it otherwise.
        avatarParams.marginStart = if (outgoing) margin else 0
        avatarParams.marginEnd = if (outgoing) 0 else margin
        avatarRoot.layoutParams = avatarParams

        // A width of 0 with weight 1 lets the column take whatever width the avatar leaves.
        val columnParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        // The order of the children decides the side: an outgoing message puts the avatar last.
        if (outgoing) {
            row.addView(column, columnParams)
            row.addView(avatarRoot)
        } else {
            row.addView(avatarRoot)
            row.addView(column, columnParams)
        }
        addView(row, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Fonts are applied last, once tvDetails exists.
        validate()
    }

    /** Applies the fonts again, after the text sizes of the app changed. */
    open fun validate() {
        tvDetails?.let { FontStyle.setFont(it, FontFactory.fontRegular()) }
    }

    /**
     * Binds an attachment view to this bubble's message and shows it at the top of the box.
     */
    protected fun addAttachment(attachmentView: View) {
        // A view that is not a ChatFieldBinder is neither bound nor added.
        val binder = attachmentView as? ChatFieldBinder ?: return
        binder.bindField(field, chatMessage, isFromCurrentUser(), controller, colorManager)
        // setHeader is called after bindField, as ChatFieldBinder requires.
        binder.setHeader(messageParticipant.formattedName, formattedTimestamp)
        // The box is found by id, so nothing is added before bindContent has built it.
        findViewById<ViewGroup>(ItemIds.messageContent)?.let { content ->
            content.visibility = View.VISIBLE
            // Index 0 puts the attachment above the message text.
            content.addView(attachmentView, 0)
        }
    }

    companion object {
        private const val OUTGOING_OPTION = "JalriRaOptionRight"
        private const val TIMESTAMP_PATTERN = "YYYY-MM-dd'T'HH:mm:ssZ"
        private const val AVATAR_SIZE_DP = 32
        private const val DETAILS_HEIGHT_DP = 20
    }
}
