/*
 * Runs under Robolectric with a screen reader simulated as on, and checks what the message,
 * edit-text, form-field and checkbox delegates write into a node info. Each test builds a delegate
 * for a plain or real view and passes both to info(). It then asserts on the content description,
 * hint, class name and state flags that the delegate produced.
 */
package a11y

import accessibility.BaseFieldAccessibility
import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkHelper
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.CheckboxField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import telehealth.accessibility.CheckboxAccessibilityDelegate

/**
 * What the accessibility delegates put in a view's node info while a screen reader is on.
 */
@RunWith(RobolectricTestRunner::class)
class AnnouncementsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Before each test, the shared SdkTracker state is set to the application context, a fresh
     * SdkHelper theme and debug off, and the reader is switched on, so no test inherits another's
     * settings.
     */
    @Before
    fun screenReaderOn() {
        SdkTracker.appContext = context
        SdkTracker.appTheme = SdkHelper()
        SdkTracker.debugMode = false
        readerOn(true)
    }

    /**
     * Sets both the enabled and the touch-exploration flags on the shadow AccessibilityManager,
     * which is how a running screen reader appears to code that checks either one.
     */
    private fun readerOn(on: Boolean) {
        val manager = shadowOf(context.getSystemService(AccessibilityManager::class.java))
        manager.setEnabled(on)
        manager.setTouchExplorationEnabled(on)
    }

    /**
     * Obtains a new node info and lets the delegate fill it for the view, so each call starts from
     * an empty node.
     */
    private fun info(delegate: AccessibilityDelegateCompat, view: View) =
        AccessibilityNodeInfoCompat.obtain().also { delegate.onInitializeAccessibilityNodeInfo(view, it) }

    @Test
    fun messagesNameTitleSenderTimeAndTheirActions() {
        val view = View(context)
        // The third argument follows "Message from", the second comes next, and the last is the
        // time; a count of 2 gives the plural "actions" hint.
        val info = info(MessageAccessibilityDelegate(view, "Dr X", "Lab result", 2, "10:00"), view)
        assertEquals("Message from Lab result. Dr X. sent at 10:00.", info.contentDescription)
        assertEquals("Swipe right to navigate actions.", info.hintText)
        assertFalse(info.isClickable)
        // With a count of 1, the hint's last word is singular.
        assertEquals("Swipe right to navigate action.",
            info(MessageAccessibilityDelegate(view, "Dr X", null, 1, null), view).hintText)
        // With every string null and a count of 0, the delegate sets no hint.
        val silent = info(MessageAccessibilityDelegate(view, null, null, 0, null), view)
        assertNull(silent.hintText)

        // With the screen reader off the node info is left as the view gives it.
        readerOn(false)
        assertNull(info(MessageAccessibilityDelegate(view, "Dr X", "Lab", 1, "10:00"), view).contentDescription)
    }

    @Test
    fun editTextsReadHintThenTextOnceAsAnEditText() {
        val edit = EditText(context).apply { hint = "Name"; setText("Ann") }
        // The hint is read before the text, and the node's text stays null, so the value is
        // announced only once.
        val info = info(EditTextAccessibilityDelegate(edit), edit)
        assertEquals("Name. Ann.", info.contentDescription)
        assertEquals("edit text.", info.hintText)
        assertNull(info.text)
        edit.setText("")
        // An empty text drops its part of the description, leaving only the hint.
        assertEquals("Name.", info(EditTextAccessibilityDelegate(edit), edit).contentDescription)
    }

    @Test
    fun formFieldsAreTitledByTheirFirstNonBlankNameAndMarkedByTheirRole() {
        val view = View(context)
        // A blank title and an empty text are skipped, so the name gives the description; the
        // heading entry in params sets the heading flag.
        val field = FormField().apply { title = " "; text = ""; name = "email"; params = arrayListOf("JalriRaOptionHeading") }
        val info = info(BaseFieldAccessibility(view, field), view)
        assertEquals("email.", info.contentDescription)
        assertTrue(info.isHeading)
        assertTrue(info.isEnabled)

        field.title = "Email"
        view.isEnabled = false
        // The extra lambda returning true makes the node report a Button class, while the enabled
        // flag still follows the view.
        val actionable = info(BaseFieldAccessibility(view, field) { true }, view)
        assertEquals("Email.", actionable.contentDescription)
        assertEquals(Button::class.qualifiedName, actionable.className)
        assertFalse(actionable.isEnabled)
    }

    @Test
    fun checkboxesSayTheirStateAndFallBackToTheLabel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        // A blank accessibility label falls back to the text of the label view passed to the
        // delegate.
        val field = FormField().apply { name = "terms"; accessibilityLabel = " " }
        val box = CheckboxField(activity, field)
        // The check view being selected is what adds "selected." to the description.
        val check = View(context).apply { isSelected = true }
        val info = info(CheckboxAccessibilityDelegate(box, field, TextView(context).apply { text = "I agree" }, check), box)
        assertEquals("I agree. selected.", info.contentDescription)
        assertTrue(info.hintText.toString().startsWith("checkbox. Double tap to activate."))
        assertEquals(CheckBox::class.java.name, info.className)
    }
}
