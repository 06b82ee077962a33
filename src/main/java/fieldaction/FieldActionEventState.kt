/*
 * Pairs one event with the field states it triggers, built from a JSON object that holds an event
 * object and a states array.
 */
package fieldaction

import org.json.JSONArray
import org.json.JSONObject
import json.JsonDeserializer

data class FieldActionEventState(
    val event: FieldActionEvent,
    val states: List<FieldState>,
) {

    companion object Factory : JsonDeserializer<FieldActionEventState> {
        private const val EVENT_KEY = "event"
        const val STATES_KEY = "states"

        override fun fromJson(rawData: JSONObject): FieldActionEventState {
            // Both keys are required: getJSONObject and getJSONArray throw JSONException when a
            // key is missing or holds another type.
            val eventObj: JSONObject = rawData.getJSONObject(EVENT_KEY)
            val actionEvent: FieldActionEvent = FieldActionEvent.Factory.fromJson(eventObj)

            val rawStates: JSONArray = rawData.getJSONArray(STATES_KEY)
            val states: List<FieldState> = buildList {
                for (i in 0 until rawStates.length()) {
                    // Entries that are not JSON objects are skipped rather than failing the parse,
                    // so states can be shorter than the array; for example, [{…}, 5, {…}] yields
                    // two states.
                    val rawState: JSONObject? = rawStates.optJSONObject(i)
                    val action: FieldState? = rawState?.let(FieldState.Factory::fromJson)
                    action?.let(::add)
                }
            }

            return FieldActionEventState(actionEvent, states)
        }
    }
}
