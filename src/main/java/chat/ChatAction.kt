package chat

import app.ui.ScreenParser
import app.ui.util.parseActionEventStates
import app.ui.util.splitTags
import com.gardafen.members.sdk.data.Action
import fieldaction.FieldActionEventState
import json.JsonDeserializer
import org.json.JSONObject

/**
 * This is a wrapper for an [Action] object that a member can perform.
 *
 * @property[text] Text to display for what the action is about during runtime. This value is meant for dynamic text
 *      that is non-static. For static text, see the accompanying value [actionText]
 * @property[textColor] The color for [text]
 * @property[actionText] The text for this [ChatAction]. This is static text that can be predefined.
 * @property[actionTextColor] The color for [actionText]
 * @property[isEnabled] Whether or not the option in question is enabled at the moment. If null or true, then the action is enabled,
 *      otherwise, disable it
 * @property[action] The action to execute as a result of this chat action
 * @property[tooltipData] Optional tooltip to display with the text
 * @property[tags] Tags that should be applied to this individual [ChatAction]
 * @property[actionEventStates] A list of [fieldaction.FieldActionEventState] items
 * @property[iconResourceName] The name of the resource that we want to use when displaying this action
 */
data class ChatAction(
    val text: String?,
    val textColor: String?,
    val actionText: String?,
    val actionTextColor: String?,
    var isEnabled: Boolean?,
    val action: Action?,
    val tooltipData: TooltipData?,
    val tags: List<String>?,
    val actionEventStates: List<FieldActionEventState>?,
    val iconResourceName: String?
) {
    /**
     * Returns [ChatAction] objects from json
     */
    companion object Factory : JsonDeserializer<ChatAction> {
        const val ACTIONS_KEY = "actions"
        private const val TEXT_KEY = "text"
        private const val TEXT_COLOR_KEY = "textColor"
        private const val ACTION_TEXT_KEY = "actionText"
        private const val ACTION_TEXT_COLOR_KEY = "actionTextColor"
        private const val IS_ENABLED_KEY = "isEnabled"
        private const val ACTION_KEY = "action"
        private const val TOOLTIP_KEY = "tooltip"
        private const val ACTION_ICON_RESOURCE_NAME = "actionIconResourceName"

        override fun fromJson(rawData: JSONObject): ChatAction {
            // A missing key gives an empty string rather than null, so these string fields are
            // never null when built here.
            val text = rawData.optString(TEXT_KEY)
            val textColor = rawData.optString(TEXT_COLOR_KEY)
            val actionText = rawData.optString(ACTION_TEXT_KEY)
            val actionTextColor = rawData.optString(ACTION_TEXT_COLOR_KEY)
            // A missing isEnabled key counts as enabled, which matches the rule that null or true
            // means enabled.
            val isEnabled = rawData.optBoolean(IS_ENABLED_KEY, true)
            // The action and tooltip are null when their objects are absent, and the parsers are
            // then never called.
            val action: Action? = rawData.optJSONObject(ACTION_KEY)?.let {
                ScreenParser.parseStandaloneAction(it)
            }
            val tooltipData: TooltipData? = rawData.optJSONObject(TOOLTIP_KEY)?.let {
                TooltipData.Factory.fromJsonOrNull(it)
            }
            // Tags and event states come from keys that are not constants in this companion, and
            // the result of each helper is passed on unchanged.
            val tags: List<String>? = splitTags(rawData.optString("actionEventStatesTags"))
            val actionEventStates: List<FieldActionEventState>? =
                parseActionEventStates(rawData.optJSONArray("actionEventStates"))
            val iconResourceName = rawData.optString(ACTION_ICON_RESOURCE_NAME)

            return ChatAction(
                text, textColor, actionText, actionTextColor, isEnabled, action,
                tooltipData, tags, actionEventStates, iconResourceName
            )
        }
    }
}
