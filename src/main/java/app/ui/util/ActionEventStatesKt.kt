package app.ui.util

import app.ui.getFieldData
import com.gardafen.members.sdk.data.FormField
import fieldaction.FieldActionEvent
import fieldaction.FieldActionEventState
import org.json.JSONArray
import org.json.JSONObject

/** The key, in a field's data, of the states that its events apply. */
private const val ACTION_EVENT_STATES_KEY = "actionEventStates"

/** The key, in a field's data, of the tags (separated by `|`) that the field's view carries. */
private const val ACTION_EVENT_STATES_TAGS_KEY = "actionEventStatesTags"

/**
 * Reads the event states of this array; an entry that can't be read is left out. A null array
 * gives null.
 */
fun JSONArray?.parseActionEventStates(): List<FieldActionEventState>? {
    val array = this ?: return null
    return (0 until array.length()).mapNotNull { i ->
        array.optJSONObject(i)?.let(FieldActionEventState.Factory::fromJsonOrNull)
    }
}

/**
 * The same as [JSONArray.parseActionEventStates], for callers that pass the array as an argument.
 */
@JvmName("parseActionEventStatesOf")
fun parseActionEventStates(array: JSONArray?): List<FieldActionEventState>? = array.parseActionEventStates()

/**
 * The states that the field's events apply to the views of the screen, or null when its data
 * holds none.
 */
fun FormField.getActionEventStates(): List<FieldActionEventState>? =
    getFieldData()?.optJSONArray(ACTION_EVENT_STATES_KEY).parseActionEventStates()

/**
 * The same as [FormField.getActionEventStates], for callers that pass the field as an argument.
 */
@JvmName("getActionEventStatesOf")
fun getActionEventStates(field: FormField): List<FieldActionEventState>? = field.getActionEventStates()

/**
 * Whether a tap on the field changes something on screen: some of its event states are for the
 * click event.
 */
fun FormField.hasOnClickEvent(): Boolean =
    getActionEventStates()?.any { it.event.type == FieldActionEvent.ON_CLICK } == true

/**
 * The tags that the field's view carries, so that event states can find it; null when it has
 * none.
 */
fun FormField.getActionEventStatesTags(): List<String>? =
    getFieldData()?.optString(ACTION_EVENT_STATES_TAGS_KEY).splitTags()

/**
 * Replaces the field's event states with those of [states]; a null array removes them.
 */
fun FormField.setActionEventStates(states: JSONArray?) {
    val fieldData = getFieldData() ?: JSONObject().also { data["field_data"] = it }
    if (states == null) {
        fieldData.remove(ACTION_EVENT_STATES_KEY)
    } else {
        fieldData.put(ACTION_EVENT_STATES_KEY, states)
    }
}

/**
 * Removes the field's event states, so that its events change nothing on screen any more.
 */
fun FormField.clearActionEventStates() {
    getFieldData()?.remove(ACTION_EVENT_STATES_KEY)
}
