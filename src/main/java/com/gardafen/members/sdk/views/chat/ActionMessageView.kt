/*
 * Renders a chat message bubble with its text (parsed as HTML when the field's params ask for it),
 * an optional attachment view, and a row of tappable action buttons. Separators and buttons are
 * added to the parent of the message text, and every button is kept in actionButtonsList.
 * bindContent runs the order the rest depends on: reset the list, bind the base view, style the
 * content box, add actions, add the attachment, then build the accessibility delegate, which
 * counts the enabled buttons. After binding, the disable/enable methods and updateMessage only
 * change isActionEnabled on the listed buttons.
 */
package com.gardafen.members.sdk.views.chat

import colors.ColorManager
import colors.ColorSet
import colors.DefaultColorManager
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.chat.ChatActionView.ChatActionListener
import palette.ColorRole
import app.base.BaseScreen
import app.ui.util.getActionEventStates
import app.ui.util.toResourceId
import fieldaction.FieldActionEvent
import chat.ChatAction
import chat.ChatMessage
import app.res.DimenRes
import app.res.ItemIds
import app.res.ColorRes
import app.ui.FontFactory
import app.display.DensityUtils
import a11y.MessageAccessibilityDelegate

@SuppressLint("ViewConstructor")
class ActionMessageView : ChatFieldView {

    // MARK: Class initializers
    constructor(context: Context, field: FormField, colorManager: ColorManager, controller: BaseScreen) : super(
        context, field, colorManager,
        controller
    )

    // MARK: Class functions
    /// Sets the accessibility label of the message text
    private fun setupAccessibility()
    {
        // When messageText was not found during binding, no delegate is attached.
        messageText?.run {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            ViewCompat.setAccessibilityDelegate(this, createAccessibilityDelegate())
        }
    }

    /// Add an action to the stack view
    ///
    /// - Parameter action: An action item to add to the stack
    private fun addActionRow(action: ChatAction)
    {
        // Each action gets its own separator first, so the first button is also divided from the
        // message text above it.
        val separator = createSeparator() as View
        val actionView = createActionButton(action)

        (messageText?.parent as ViewGroup).run {
            addView(separator)
            addView(actionView)
        }
    }

    /// Returns the text of the field shown in the message view
    /// - Returns: Text of the message view
    private fun getFieldText(): CharSequence {
        // With the HTML flag, tags become spans in legacy mode; without it the raw text is shown,
        // tags included.
        if (field.params.contains("JalriRaOptionHTML")) {
            return HtmlCompat.fromHtml(field.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        } else {
            return field.text
        }
    }

    /// Creates a controller for a action item, adds it to the action item collection
    ///
    /// - Parameter action: An action item
    /// - Returns: Provides a new view for the action item
    private fun createActionButton(action: ChatAction): ChatActionView
    {
        val context = this.context
        // Colors given on the action itself become resource IDs, or null when absent; the
        // chatActionColor resource and the field's configured ColorSet are passed along with them.
        val defaults = ColorSet.fromConfig(context, field)
        val colors = ChatActionView.ChatActionColors(
            context,
            defaults,
            action.actionTextColor?.toResourceId(context),
            ContextCompat.getColor(context, ColorRes.chatActionColor),
            action.textColor?.toResourceId(context)
        )

        // actionClick is read when a click happens, not when the button is built, so a listener
        // set later through setActionClick still receives clicks. The controller is always told
        // about the click event, even when no listener is set.
        val actionClickWrapper = object : ChatActionView.ChatActionListener {
            override fun onActionClick(action: ChatAction) {
                actionClick?.onActionClick(action)
                controller.handleActionEvent(FieldActionEvent.ON_CLICK_EVENT, field.getActionEventStates())
            }
        }
        val actionView = ChatActionView(this.context, action, colors, actionClickWrapper)
        // Registering the button here is what lets the enable/disable methods, updateMessage,
        // validate and the accessibility count reach it.
        this.actionButtonsList.add(actionView)

        return actionView;
    }

    /// Create a line separator used to separate action items
    /// - Returns: Provides a new view to be used as a line separator
    private fun createSeparator(): View
    {
        val horizontalBar = View(context, null)
        horizontalBar.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            horizontalBar.resources.getDimensionPixelSize(DimenRes.separatorHeight) )
        horizontalBar.setBackgroundColor(colorManager.getColorInt(ColorRole.SEPARATOR))

        return horizontalBar
    }

    /// Create an accessibility representation of this message view
    /// - Returns: A chat message accessibility delegate for the message
    private fun createAccessibilityDelegate(): MessageAccessibilityDelegate
    {
        // toString drops any HTML spans, so only plain trimmed text is read out.
        val message = getFieldText().toString().trim()
        val from = messageParticipant?.formattedName
        // The timestamp is announced only while the details label is visible, so an auto-response
        // message, whose label is hidden during binding, is announced without one.
        val timestamp = if (tvDetails?.visibility == View.VISIBLE) formattedTimestamp else null
        // The count is taken once, at binding time; later enable or disable calls do not change
        // it.
        var actions = this.actionButtonsList.count { it.isActionEnabled }

        return MessageAccessibilityDelegate(this, message, from, actions, timestamp)
    }

    /// Add message action rows based on message action data
    private fun addActions()
    {
        // A message with no action data gets no separators and no buttons.
        chatMessage.data.getActionsData()?.let {
            for (action in it) {
                this.addActionRow(action)
            }
        }

    }

    /// Add an image or document attachment view if available
    private fun addAttachmentView()
    {
        // Only the first attachment's type picks the view: "preview" gives an image view,
        // "document" gives a document view, and any other type adds nothing.
        chatMessage.attachmentData?.let {
            if (it.isEmpty()) {
                return;
            }

            val attachmentType = it[0].type
            var attachmentView: View? = null
            if (attachmentType == "preview") {
                attachmentView = AttachmentImageView(context, null)
            } else if (attachmentType == "document") {
                attachmentView = AttachmentDocumentView(context, null)
            }

            // A view that is not a ChatFieldBinder, or no view at all, makes the cast null, and
            // the binding below is skipped.
            val binder = attachmentView as? ChatFieldBinder
            binder?.run {
                bindField(
                    field,
                    chatMessage,
                    isFromCurrentUser(),
                    controller,
                    colorManager
                )
                setHeader(messageParticipant.formattedName, formattedTimestamp)
                messageText?.run {
                    val parent = parent as? ViewGroup
                    // Index 0 puts the attachment above the message text and every action row.
                    parent?.addView(attachmentView, 0)
                }

            }
        }
    }

    /**
     * Returns true when the item has non-blank action text, the button's text contains that text
     * (case-sensitive), and both action values match once a leading slash is removed. Blank or
     * missing values become null, so two blank values count as equal. Example: item "Pay" with
     * "/pay" matches a button showing "Pay now" with "pay".
     */
    private fun actionMatches(item: ChatAction, controller: ChatActionView): Boolean
    {
        item.actionText?.takeIf { it.isNotBlank() }?.let { actionText ->
            val value = item.action?.value?.takeIf { it.isNotBlank() }?.let { removeLeadingSlash(it) }
            val title = controller.actionTextView.text?.takeIf { it.isNotBlank() }

            // See if the action is the same
            title?.let { title ->
                val controllerValue = controller.chatActionData.action?.value
                    ?.takeIf { it.isNotBlank() }
                    ?.let { removeLeadingSlash(it) }
                if (title.contains(actionText, false) && controllerValue == value)
                {
                    return true
                }
            }
        }

        return false
    }

    /// Strips a leading "/" so that action values compare equally with or without it
    private fun removeLeadingSlash(value: String?): String?
    {
        // Only one slash is stripped: "/help" becomes "help", and "//help" becomes "/help".
        if (value != null && value.startsWith("/")) {
            return value.substring(1)
        }
        return value
    }

    private fun setAllActionsEnabled(enabled: Boolean)
    {
        for (controller in this.actionButtonsList)
        {
            controller.isActionEnabled = enabled
        }
    }

    /**
     * Every button that matches an item is updated, so one item can update several buttons. When
     * two items match the same button, the later item wins. Buttons with no match keep their
     * state.
     */
    private fun updateActionStates(updatedActions : List<ChatAction>)
    {
        for (item in updatedActions)
        {
            for (controller in this.actionButtonsList)
            {
                if (actionMatches(item, controller))
                {
                    // An item with no enabled flag re-enables every button it matches.
                    controller.isActionEnabled = item.isEnabled ?: true  // If enabled == null, set it to true
                }
            }
        }
    }

    public override fun bindContent()
    {
        // A new list before anything is added means a rebind never keeps buttons from an earlier
        // bind. It must also be set before any read of this lateinit property.
        this.actionButtonsList = ArrayList()
        super.bindContent()

        val content = findViewById<ViewGroup>(ItemIds.messageContent)
        content.visibility = View.VISIBLE

        val gd = GradientDrawable()
        // Rounded 8dp corners with a 1dp border, using the BORDER and BACKGROUND colors.
        gd.cornerRadius = DensityUtils.intDpToPx(8).toFloat()
        gd.setStroke(DensityUtils.intDpToPx(1), colorManager.getColorInt(ColorRole.BORDER))
        gd.setColor(colorManager.getColorInt(ColorRole.BACKGROUND))
        content.background = gd

        // If the view has no message text element, messageText stays null and the text and color
        // steps are skipped.
        messageText = findViewById<TextView?>(ItemIds.messageText)?.apply {
            text = getFieldText()
            setTextColor(colorManager.getColorInt(ColorRole.TEXT))
        }

        FontStyle.setFont(messageText, FontFactory.fontRegular())

        // remove bottom margin for tdAutoResponse
        if (field.params.contains("JalriRaOptionMessagingAutoResponse")) {
            // Hiding the details label also removes the timestamp from the accessibility
            // announcement built later.
            tvDetails?.visibility = View.GONE
            findViewById<FrameLayout>(ItemIds.messagingBubbleAvatarRoot).run {
                (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
                // Assigning the params back makes the view pick up the zeroed bottom margin.
                layoutParams = layoutParams
            }
        }

        // These run last and in this order, so the delegate's enabled-action count sees every
        // button added just before it.
        this.addActions()
        this.addAttachmentView()
        this.setupAccessibility()
    }

    /**
     * Applies the regular font again to the message text and to both text views of each action
     * button.
     */
    public override fun validate() {
        super.validate()

        messageText?.run {
            FontStyle.setFont(this, FontFactory.fontRegular())
        }

        for (action in actionButtonsList) {
            FontStyle.setFont(action.titleTextView, FontFactory.fontRegular())
            FontStyle.setFont(action.actionTextView,  FontFactory.fontRegular())
        }


    }

    /// Disables flagged actions from the list of actions.
    fun disableFlaggedActions(): Unit {
        // Only buttons whose action data has shouldDisableAction set to true are disabled; missing
        // data counts as false. Other buttons are left as they are, never re-enabled.
        val disabled = actionButtonsList.filter {
            val actionData = it.chatActionData.action?.data
            actionData?.optBoolean("shouldDisableAction") ?: false
        }
        disabled.forEach {
            it.isActionEnabled = false
        }
    }

    /// Disables actions that are not safe
    ///
    /// - Parameter safeActionTypes: list of types of actions that are considered to be safe to continue to be enabled.
    fun disableActionsNotIn(safeActionTypes: Array<out String?>) {
        // A button whose type is missing counts as not safe unless the array itself holds null.
        // Safe buttons keep their current state, so a disabled one stays disabled.
        actionButtonsList
            .fold(mutableListOf<ChatActionView>()) { acc, action ->
                if (!safeActionTypes.contains(action.chatActionData.action?.type)) {
                    acc.add(action)
                }

                acc
            }
            .forEach {
                it.isActionEnabled = false
            }
    }

    fun disableAllActions(): Unit {
        setAllActionsEnabled(false)
    }

    fun enableAllActions(): Unit {
        setAllActionsEnabled(true)
    }

    fun setActionClick(actionClick: ChatActionListener)
    {
        this.actionClick = actionClick
    }

    fun updateMessage(newMessage: ChatMessage)
    {
        // Only action enabled states change; the message text and the set of buttons stay as
        // bound. A message with no action data changes nothing.
        newMessage.data.getActionsData()?.let { updateActionStates(it) }
    }

    companion object {}

    /**
     * Holds the action buttons in the order they were added, and is replaced with an empty list on
     * each bind.
     */
    lateinit var actionButtonsList: MutableList<ChatActionView>
        private set
    private var messageText : TextView? = null
    private var actionClick: ChatActionListener? = null

    /**
     * getColorInt first tries the palette resolved by ColorManager.Defaults and falls back to the
     * colors given here only when that returns null. SEPARATOR reuses the border color, and any
     * other role is passed to the base manager.
     */
    class ActionColorSet(
        context: Context,
        colorSet: ColorSet,
        private val borderColor: Int,
        private val backgroundColor: Int,
        private val textColor: Int
    ) : DefaultColorManager(colorSet, context) {
        override fun getColorInt(colorName: ColorRole): Int {
            return ColorManager.Defaults.resolveColor(context, colorName, palette)
                ?: when (colorName) {
                    ColorRole.BORDER -> borderColor
                    ColorRole.BACKGROUND -> backgroundColor
                    ColorRole.TEXT -> textColor
                    ColorRole.SEPARATOR -> borderColor
                    else -> { super.getColorInt(colorName) }
                }
        }
    }
}
