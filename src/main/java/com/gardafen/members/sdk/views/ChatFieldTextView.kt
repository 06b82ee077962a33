/*
 * Shows a field's text as a centered, full-width line inside a chat, colored from a palette chosen
 * by the chat message built from the same field. create() builds the message, palette and color
 * manager, constructs the view, appends it as the root's last child and links it back to the
 * field. The constructor then styles the text and sets its margins through setupViews(). The
 * avatar methods required by the chat host do nothing here.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import chat.ChatMessage
import chat.ChatParticipant
import colors.ColorManager
import colors.ColorSet
import colors.DefaultColorManager
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.chat.ChatFieldHost
import app.ui.form.FormScreenBuilder
import palette2.PaletteRegistry
import app.res.ViewIds
import palette.ColorPalette
import palette.ColorRole
import app.ui.FontFactory

/**
 * A centered text line shown in a chat, built from a [FormField].
 */
@SuppressLint("ViewConstructor")
class ChatFieldTextView(
    context: Context,
    override val chatMessage: ChatMessage,
    override val viewField: FormField,
    private val colorManager: ColorManager
) : AppCompatTextView(context), ChatFieldHost {

    override fun setAvatarImage(fileName: String) {
        // No avatar image used.
    }

    override fun setAvatarImage(participant: ChatParticipant?) {
        // No avatar image used.
    }

    companion object {
        /** The field type of these views. */
        const val TYPE = "chatText"

        /**
         * Adds the given chat text field.
         */
        fun create(context: Context, root: ViewGroup, field: FormField): Boolean {
            val message = ChatMessage.Factory.fromField(field)
            val palette: ColorPalette = PaletteRegistry.getPalette(message.paletteId ?: "")
            val colorManager: ColorManager = DefaultColorManager(ColorSet.fromConfig(context, field, palette), context)

            val chatField = ChatFieldTextView(context, message, field, colorManager)

            val group = FormScreenBuilder
            // Passing root.childCount as the position places the line after every existing child.
            group.addViewToGroup(chatField, root, root.childCount)
            field.view = chatField
            return true
        }
    }

    /**
     * Constructor properties are assigned before this block runs, so viewField and colorManager
     * are ready for setupViews().
     */
    init {
        setupViews()
    }

    private fun setupViews() {
        setText(viewField.text)
        setTextColor(colorManager.getColorInt(ColorRole.TEXT))
        setTextAlignment(TEXT_ALIGNMENT_CENTER)
        FontStyle.setFont(this, FontFactory.fontRegular())
        gravity = Gravity.CENTER
        applyLayoutParams()
    }

    private fun applyLayoutParams() {
        val params =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // getDimension returns pixels as a float that is truncated here, so a resource resolving
        // to 12.7px gives a 12px margin.
        val side = context.resources.getDimension(ViewIds.chatTextSideMargin).toInt()
        val vertical = context.resources.getDimension(ViewIds.chatTextVerticalMargin).toInt()
        params.marginStart = side
        params.marginEnd = side
        params.topMargin = vertical
        params.bottomMargin = vertical
        layoutParams = params
    }
}
