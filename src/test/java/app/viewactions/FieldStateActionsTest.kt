/*
 * Calls single view-action handlers directly on views and checks the state they leave behind. Each
 * handler's applyProperty takes the view, a string value that may be null, and an optional JSON
 * object of parameters. The visibility, clearing and colour tests use plain platform views. The
 * error-status and accessibility-label tests need a real form field, which formField builds after
 * filling in the SDK tracker's context, theme and fonts.
 */
package app.viewactions

import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.ui.util.isFlagged
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.SdkHelper
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The view actions that clear a field, show or hide it, colour its text, set its error status and
 * change its accessibility label.
 */
@RunWith(RobolectricTestRunner::class)
class FieldStateActionsTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun formField(): FormFieldView {
        // The tracker's context and theme are static and are set before fonts are loaded and the
        // field is built; they stay set for every later test in the process.
        SdkTracker.appContext = context
        SdkTracker.appTheme = SdkHelper()
        SdkTracker.loadFonts()
        // The activity is built but taken through no lifecycle step, and is used only as the
        // field's context.
        val activity = Robolectric.buildActivity(MainActivity2::class.java).get()
        return FormFieldView.createFromField(activity, FormField().apply { name = "f"; type = "formTextField" }, null)
    }

    @Test
    fun visibilityTakesKnownValuesOnly() {
        val view = View(context)
        val handler = VisibilityHandler()
        // The animation parameter does not delay the result: the view is already GONE when the
        // call returns.
        handler.applyProperty(view, "gone", JSONObject().put("animation", "updateLayout"))
        assertEquals(View.GONE, view.visibility)
        // Neither the unknown value hidden nor a null value changes visibility, so the view is
        // still GONE afterwards.
        handler.applyProperty(view, "hidden", null)
        handler.applyProperty(view, null, null)
        assertEquals(View.GONE, view.visibility)
        handler.applyProperty(view, "visible", null)
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun clearInputEmptiesTextAndTextColourIgnoresBlankValues() {
        val edit = EditText(context).apply { setText("typed") }
        // Clearing needs no value, so both the value and the parameters are null.
        ClearInputHandler().applyProperty(edit, null, null)
        assertEquals("", edit.text.toString())

        val label = TextView(context)
        TextColorHandler().applyProperty(label, "red", null)
        assertEquals(Color.RED, label.currentTextColor)
        // A blank value is ignored, and the red set just before stays in place.
        TextColorHandler().applyProperty(label, "  ", null)
        assertEquals(Color.RED, label.currentTextColor)
    }

    @Test
    fun errorStatusFlagsTheFieldOnlyForABooleanValue() {
        val field = formField()
        val handler = ErrorStatusHandler()
        // A value that is neither true nor false leaves the field unflagged. TRUE in capitals does
        // flag it, so the comparison ignores case.
        handler.applyProperty(field, "maybe", null)
        assertFalse(field.isFlagged())
        handler.applyProperty(field, "TRUE", null)
        assertTrue(field.isFlagged())
        assertTrue(field.formStatus is FormFieldView.FormStatus.ErrorStatus)
        handler.applyProperty(field, "false", null)
        // Setting false hides the field's error view.
        assertEquals(View.GONE, field.errorView.visibility)
    }

    @Test
    fun accessibilityLabelIsReplacedOnlyWithParams() {
        val field = formField()
        val handler = UpdateAccessibilityHandler()
        // The value argument is ignored: the new label comes from the label key of the parameters.
        // Called without parameters, the handler keeps the old label.
        handler.applyProperty(field, "ignored", JSONObject().put("label", "Total due"))
        assertEquals("Total due", field.field.accessibilityLabel)
        handler.applyProperty(field, "ignored", null)
        assertEquals("Total due", field.field.accessibilityLabel)
    }
}
