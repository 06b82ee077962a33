/*
 * Holds the data for one chip, read from a JSON object by the Factory companion. Every key is
 * optional. Missing strings come back empty rather than null, and a missing isSelected is false.
 * action and dismiss_action go through ScreenParser, which also receives null when the key is
 * missing.
 */
package com.gardafen.members.sdk.data

import app.ui.ScreenParser
import app.ui.util.parseActionEventStates
import fieldaction.FieldActionEventState
import json.JsonDeserializer as JsonMapper
import org.json.JSONObject

data class ChipData(
    var title: String? = null,
    var action: Action? = null,
    val optionValue: String? = null,
    var dismissAction: Action? = null,
    val isSelected: Boolean = false,
    val actionEventStates: List<FieldActionEventState>?
) {
    companion object Factory : JsonMapper<ChipData> {
        private const val TITLE_KEY = "title"
        private const val ACTION_KEY = "action"
        private const val OPTION_VALUE_KEY = "optionValue"
        private const val DISMISS_ACTION_KEY = "dismiss_action"
        private const val IS_SELECTED = "isSelected"
        private const val DATA_KEY = "data"

        override fun fromJson(rawData: JSONObject): ChipData {
            return ChipData(
                title = rawData.optString(TITLE_KEY),
                action = ScreenParser.parseStandaloneAction(rawData.optJSONObject(ACTION_KEY)),
                optionValue = rawData.optString(OPTION_VALUE_KEY),
                dismissAction = ScreenParser.parseStandaloneAction(rawData.optJSONObject(DISMISS_ACTION_KEY)),
                isSelected = rawData.optBoolean(IS_SELECTED, false),
                actionEventStates = rawData.optJSONObject(DATA_KEY)
                    ?.optJSONArray("actionEventStates").parseActionEventStates()
            )
        }
    }
}
