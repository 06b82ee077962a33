/*
 * Checks the handlers that apply one property of a server event state to a view, and the parsing
 * of event states from a screen's JSON. FieldActionEventState.fromJson reads the event type and a
 * states array. Each FieldState holds a tag list split on pipes, with duplicates dropped, and a
 * list of FieldProperty objects, each with a type, an optional string value and optional data. The
 * handlers are called the way an action would call them: with the view, the value and the data.
 */
package app.viewactions

import android.view.View
import android.widget.TextView
import fieldaction.FieldActionEvent
import fieldaction.FieldActionEventState
import fieldaction.FieldProperty
import fieldaction.FieldProperty.FieldPropertyType
import fieldaction.FieldState
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The view actions that the server's event states apply to a field's view, and how the states are
 * read from the screen's JSON.
 */
@RunWith(RobolectricTestRunner::class)
class ViewActionHandlersTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun enabledFollowsTheValueAndAnythingButTrueDisables() {
        val view = View(context)
        val handler = EnabledHandler()
        // Capital TRUE enables, so the check ignores case. no and null both disable, even straight
        // after true.
        handler.applyProperty(view, "TRUE", null)
        assertTrue(view.isEnabled)
        handler.applyProperty(view, "no", null)
        assertFalse(view.isEnabled)
        handler.applyProperty(view, "true", null)
        handler.applyProperty(view, null, null)
        assertFalse(view.isEnabled)
    }

    @Test
    fun textIsSetOnTextViewsOnly() {
        val label = TextView(context)
        TextHandler().applyProperty(label, "Visit booked", null)
        assertEquals("Visit booked", label.text.toString())
        // A plain view has no text; the action leaves it as it is.
        TextHandler().applyProperty(View(context), "ignored", null)
    }

    @Test
    fun accessibilityVisibilityHidesRestoresAndIgnoresUnknownValues() {
        val view = View(context)
        val handler = AccessibilityVisibilityHandler()
        // hide maps to NO_HIDE_DESCENDANTS and visible maps back to AUTO; the unknown value shown
        // leaves the earlier setting as it was.
        handler.applyProperty(view, "hide", null)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, view.importantForAccessibility)
        handler.applyProperty(view, "shown", null)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, view.importantForAccessibility)
        handler.applyProperty(view, "visible", null)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, view.importantForAccessibility)
    }

    @Test
    fun eventStatesAreReadWithTheirTagsAndProperties() {
        // The JSON has a repeated tag, an unknown property type with a numeric value and some
        // data, and a states entry that is a plain string rather than an object.
        val json = JSONObject(
            """{"event": {"type": "onClick"},
                "states": [{"tags": "total|total|fee", "properties": [
                    {"type": "isEnabled", "value": "false"},
                    {"type": "blink", "value": 3, "data": {"speed": 2}}]},
                  "not a state"]}"""
        )
        val eventState = FieldActionEventState.fromJson(json)
        assertEquals(FieldActionEvent.ON_CLICK_EVENT, eventState.event)
        // single() fails unless exactly one state was read, so the string entry must have been
        // skipped rather than turned into a state.
        val state = eventState.states.single()
        // The pipe-separated tags come back in first-seen order, with the second total removed.
        assertEquals(listOf("total", "fee"), state.tags)
        assertTrue(state.isNotEmpty)
        assertEquals(FieldPropertyType.IS_ENABLED, state.properties[0].type)
        assertEquals("false", state.properties[0].value)
        // An unknown type is kept as UNKNOWN, and a value that is not text is dropped.
        assertEquals(FieldPropertyType.UNKNOWN, state.properties[1].type)
        assertNull(state.properties[1].value)
        // The data object is kept even though the type is unknown and the value was dropped.
        assertEquals(2, state.properties[1].data?.optInt("speed"))
    }

    @Test
    fun aStateWithoutTagsOrWithBadPropertiesChangesNothing() {
        // With no tags key the tag list holds one empty string rather than being empty.
        val untagged = FieldState.fromJson(JSONObject("""{"properties": [{"type": "text", "value": "x"}]}"""))
        assertEquals(listOf(""), untagged.tags)
        // One property that is not an object makes the whole list empty.
        val broken = FieldState.fromJson(JSONObject("""{"tags": "a", "properties": [{"type": "text"}, 7]}"""))
        assertTrue(broken.properties.isEmpty())
        assertFalse(broken.isNotEmpty)
        // A skip flag given as the string yes under data does not count as set.
        assertFalse(FieldState.fromJson(JSONObject("""{"tags": "a", "data": {"skip_if_not_error_status": "yes"}}""")).skipIfNotErrorStatus)
    }

    /**
     * A property with no type throws JSONException instead of falling back to UNKNOWN, as the
     * expected attribute checks.
     */
    @Test(expected = JSONException::class)
    fun aPropertyWithoutItsTypeIsAnError() {
        FieldProperty.fromJson(JSONObject("""{"value": "x"}"""))
    }
}
