package com.gardafen.members.sdk.views.chat

import a11y.ChatItemAccessibilityDelegate
import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.display.DensityUtils
import chat.ChatAction
import colors.ColorSet
import colors.DefaultColorManager
import palette.ColorRole

/**
 * One action of a chat message: a line about the action ([ChatAction.text]) over the action's own
 * text ([ChatAction.actionText]), which the member taps to run it. A disabled action shows its
 * action text in the disabled color and ignores taps.
 */
@SuppressLint("ViewConstructor")
class ChatActionView(
    context: Context,
    val chatActionData: ChatAction,
    private val colors: ChatActionColors,
    private val listener: ChatActionListener
) : LinearLayout(context) {

    /** Hears taps on an enabled action. */
    interface ChatActionListener {
        fun onActionClick(action: ChatAction)
    }

    /**
     * The colors of an action: its action text takes [actionTextColor], or [defaultActionColor]
     * when the action names none; the line about it takes [textColor], or the palette's text color.
     */
    class ChatActionColors(
        context: Context,
        colorSet: ColorSet,
        private val actionTextColor: Int?,
        private val defaultActionColor: Int,
        private val textColor: Int?
    ) : DefaultColorManager(colorSet, context) {
        override fun getColorInt(colorName: ColorRole): Int = when (colorName) {
            // A colour named by the action wins. Otherwise the colour given to this object for
            // actions is used.
            ColorRole.ACTION_TEXT -> actionTextColor ?: defaultActionColor
            ColorRole.TEXT -> textColor ?: super.getColorInt(colorName)
            else -> super.getColorInt(colorName)
        }
    }

    val titleTextView: TextView = TextView(context)
    val actionTextView: TextView = TextView(context)

    /** Starts from the action's own flag, where null means enabled. */
    var isActionEnabled: Boolean = chatActionData.isEnabled ?: true
        set(value) {
            field = value
            applyEnabled()
        }

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val padding = DensityUtils.intDpToPx(12)
        setPadding(padding, padding, padding, padding)

        titleTextView.text = chatActionData.text
        // A missing text leaves only the action text.
        titleTextView.visibility = if (chatActionData.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        actionTextView.text = chatActionData.actionText
        addView(titleTextView)
        addView(actionTextView)

        setOnClickListener {
            // A programmatic performClick still reaches this listener while the view is disabled,
            // so the flag is checked here as well.
            if (isActionEnabled) {
                listener.onActionClick(chatActionData)
            }
        }
        ViewCompat.setAccessibilityDelegate(this, ChatItemAccessibilityDelegate(this))
        // The setter does not run for the property's initial value, so the starting state is
        // applied here.
        applyEnabled()
    }

    private fun applyEnabled() {
        // The view's own enabled state follows the flag, which greys out the row and blocks touch
        // clicks.
        isEnabled = isActionEnabled
        titleTextView.setTextColor(colors.getColorInt(ColorRole.TEXT))
        actionTextView.setTextColor(
            colors.getColorInt(if (isActionEnabled) ColorRole.ACTION_TEXT else ColorRole.ACTION_DISABLE_TEXT)
        )
    }
}
