package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import app.res.DrawableIds
import app.ui.FontFactory
import app.ui.PulseColors
import app.ui.util.initials
import chat.ChatParticipant
import colors.ColorManager
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField
import palette.ColorRole

/**
 * A chat participant's initials in a circle, shown in place of an avatar picture. The circle and
 * the letters take the colours that its colour manager gives for the avatar roles.
 */
class TdAvatarInitials(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    /** The colours of the circle (AVATAR_BACKGROUND) and of the letters (AVATAR_TEXT). */
    var colorManager: ColorManager? = null
        set(value) {
            field = value
            // A new manager recolours at once. Null leaves the colours as they are.
            applyColors()
        }

    init {
        gravity = Gravity.CENTER
        setBackgroundResource(DrawableIds.avatarBackground)
        setTextColor(Color.WHITE)
        FontStyle.setFont(this, FontFactory.fontRegular())
        // The initials are not announced; the bubble beside them names the participant.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** Shows the initials of the name (at most two letters); nothing for no name. */
    fun setInitials(name: String?) {
        text = name.initials()
    }

    private fun applyColors() {
        val manager = colorManager ?: return
        // mutate() limits the tint to this view's background, so other views that share the
        // drawable keep their colour.
        background?.mutate()?.setTint(manager.getColorInt(ColorRole.AVATAR_BACKGROUND))
        setTextColor(manager.getColorInt(ColorRole.AVATAR_TEXT))
    }

    /**
     * The colours of one participant's avatar: the participant's own avatar colours, else the
     * field's colour (circle) and text colour (letters), else the default colour and white.
     * Other roles have no avatar colour and give the default.
     */
    class AvatarColorManager(
        private val context: Context,
        private val participant: ChatParticipant?,
        private val field: FormField
    ) : ColorManager {

        /** Makes the colour manager of a participant's avatar in a field. */
        fun interface Factory {
            fun create(context: Context, participant: ChatParticipant?, field: FormField): AvatarColorManager
        }

        override fun getColorString(colorName: ColorRole): String = when (colorName) {
            // An empty participant colour counts as none and falls back to the field's colour.
            ColorRole.AVATAR_BACKGROUND -> participant?.avatarColor.takeUnless { it.isNullOrEmpty() } ?: field.color
            ColorRole.AVATAR_TEXT -> participant?.avatarTextColor.takeUnless { it.isNullOrEmpty() } ?: field.textColor
            else -> null
        }.orEmpty()

        override fun getColorInt(colorName: ColorRole): Int {
            // With no colour, the letters fall back to white, and the circle and every other role
            // to the default colour.
            val fallback = if (colorName == ColorRole.AVATAR_TEXT) Color.WHITE else ColorManager.getDefaultColor()
            val color = getColorString(colorName)
            return when {
                color.isEmpty() -> fallback
                // A string that starts with "#" is read as a hex colour, and any other string as a
                // colour name.
                color.startsWith("#") -> PulseColors.parseHexColor(color, fallback)
                else -> PulseColors.resolveColor(context, color)
            }
        }

        companion object {
            @JvmField
            val FACTORY = Factory(::AvatarColorManager)
        }
    }
}
