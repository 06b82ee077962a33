/*
 * Shows another participant's chat message as a bubble whose header holds the participant's name
 * and a formatted timestamp. setupOnSetup builds the ChatMessage and a palette-based color manager
 * from the field. The color getters ask that manager first and fall back to the base bubble colors
 * when it returns the undefined sentinel. The avatar comes from the participant's URL; when there
 * is none, or when the image-load callback fires, it switches to an initials view that is created
 * once and then reused.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.widget.LinearLayout
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TdAvatarInitials
import com.gardafen.members.sdk.views.ChatBubbleView
import app.base.BaseScreen
import chat.ChatMessage
import chat.ChatParticipant
import app.ui.DateLabelFormatter
import palette.ColorRole
import colors.ColorManager
import colors.ColorManagerFactoryDefaults
import imageloader.ClickCallback
import app.display.DensityUtils
import app.ui.SdkUtils
import palette2.getPalette

@SuppressLint("ViewConstructor")
class ParticipantBubbleView : ChatBubbleView, ChatFieldHost {

    /**
     * Null when the field data has no "participant" entry or holds another type there; the name
     * and avatar code then work with null.
     */
    private val participant: ChatParticipant? = field.data["participant"] as? ChatParticipant
    override val viewField: FormField
        get() = getField()


    // MARK: Views
    private var avatarInitials: TdAvatarInitials? = null

    /**
     * Stores the view so later calls reuse it instead of adding another. It shares
     * iconLayoutParams, so it sits where the icon sits.
     */
    private fun createAvatarInitials(participant: ChatParticipant?): TdAvatarInitials {
        val view = TdAvatarInitials(context, null)
        this.avatarInitials = view
        view.layoutParams = iconLayoutParams
        view.colorManager = TdAvatarInitials.AvatarColorManager.FACTORY.create(
            context,
            participant,
            field
        )
        addView(view)
        return view
    }


    private fun updateAvatarMargins() {
        // Assigning the params back applies the new bottom margin to the icon.
        iconLayoutParams.bottomMargin = getIconMargin()
        iconView.layoutParams = iconLayoutParams
    }


    private fun updateAvatarInitials(participant: ChatParticipant?) {
        val avatarInitials = avatarInitials ?: createAvatarInitials(participant)
        avatarInitials.setInitials(participant?.name)
        // INVISIBLE, not GONE, so the icon keeps its layout space while the initials show.
        iconView.visibility = INVISIBLE
    }

    // MARK: Class components
    override lateinit var chatMessage: ChatMessage
        private set

    private lateinit var colorManager: ColorManager

    override fun getBubbleColor(): Int {

        val viewColor = colorManager.getColorInt(ColorRole.BACKGROUND)
        // The undefined sentinel means the palette has no color for the role, so the base bubble
        // color is used.
        return if (viewColor == ColorManager.Defaults.undefinedColor()) super.getBubbleColor() else viewColor

    }

    override fun getTextColor(): Int {

        val viewColor = colorManager.getColorInt(ColorRole.TEXT)
        return if (viewColor == ColorManager.Defaults.undefinedColor()) super.getTextColor() else viewColor

    }

    private val formattedTimestamp = DateLabelFormatter.parseAndFormatDate(chatMessage.data.timestamp, getTimestampPattern())

    constructor(mainActivity: MainActivity, field: FormField, controller: BaseScreen) : super(
        mainActivity,
        field,
        controller
    ) {
        timestampView.setText(formattedTimestamp)
    }

    // MARK: Class functions
    fun bindTitle() {
        val label = timestampView
        // The header joins the participant's name, which may be null, with the formatted
        // timestamp.
        label.text = headerText(participant?.formattedName, formattedTimestamp)
        label.layoutParams = timestampLayoutParams
    }

    override fun getTimestampTextColor(): Int {
        val viewColor = colorManager.getColorInt(ColorRole.TIMESTAMP)
        return if (viewColor == ColorManager.Defaults.undefinedColor()) super.getTimestampTextColor() else viewColor
    }

    override fun getTimestampLabelMargin(): Int {
        return 0
    }

    override fun setAvatarImage(participant: ChatParticipant?) {
        // The literal string "null" is treated the same as a missing avatar URL.
        participant?.avatarUrl?.run {
            if (this != "null") {
                // Hands loadImage a callback that switches the avatar to initials.
                loadImage(this, ClickCallback { updateAvatarInitials(participant) }, false)
                updateAvatarMargins()
                // Returning here skips the initials path, so the loaded image is shown and
                // initials appear only through the callback.
                return
            }
        }

        updateAvatarInitials(participant)
        updateAvatarMargins()
    }

    override fun setAvatarImage(fileName: String) {
        iconView.setImageResourceId(SdkUtils.getDrawableResourceId(context, fileName))
    }

    override fun getBubbleFrameBottom(): Float {
        // Adds the text's top margin, the label's measured height and the icon margin: for
        // example, 8 + 40 + 4 gives 52. This is only correct after the label has been measured.
        return (textLayoutParams.topMargin + labelView.measuredHeight + getIconMargin()).toFloat()
    }

    override fun getTimestampLabelMarginBottom(): Int {
        return 0
    }

    override fun getTimestampLabelMarginTop(): Int {
        // The timestamp label gets 16dp of space above it and no margin on its other sides.
        return DensityUtils.intDpToPx(16)
    }

    // MARK: ChatBubbleView

    override fun getTimestampKey(): String {
        return "bubbleTimestamp"
    }

    override fun getTimestampColorKey(): String {
        return "timestampLabelColor"
    }

    override fun getTimestampPattern(): String {
        return "YYYY-MM-dd'T'HH:mm:ssZ"
    }

    fun setVerticalMargins(topMargin: Int) {
        (layoutParams as LinearLayout.LayoutParams).run {
            this.topMargin = topMargin
            bottomMargin = topMargin
            layoutParams = this
        }
    }

    /**
     * Both properties are filled here; the color getters and anything that uses chatMessage rely
     * on this having run.
     */
    override fun setupOnSetup() {
        chatMessage = ChatMessage.fromField(field)
        colorManager = ColorManagerFactoryDefaults.create(context, palette = field.getPalette())
    }
}
