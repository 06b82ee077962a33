/*
 * Checks FormValidator's checks across fields on real FormFieldViews built in a Robolectric
 * activity. add creates a text field, optionally in a named group, and records it both in the
 * screen and in the views map, in insertion order. invalid passes a proxy VcDataProvider over that
 * screen, the views and a FormParams to the validator. It returns the names of the invalid fields,
 * and error reads the message the validator left on a view.
 */
package app.screen

import android.view.View
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.SdkHelper
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.api.FormParams
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.FormFieldView
import java.lang.reflect.Proxy
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The checks that the form applies across fields before it is sent: card expiry, password
 * confirmation and username, and one error per group of fields.
 */
@RunWith(RobolectricTestRunner::class)
class FormValidatorTest {
    private lateinit var activity: MainActivity2
    private val screen = Screen()
    private val views = LinkedHashMap<String, View>()
    private val api = FormParams()
    private val thisYear = Calendar.getInstance().get(Calendar.YEAR)

    @Before
    fun setUp() {
        // These SdkTracker settings are made before the activity and the field views are built.
        SdkTracker.appContext = RuntimeEnvironment.getApplication()
        SdkTracker.appTheme = SdkHelper()
        SdkTracker.loadFonts()
        activity = Robolectric.buildActivity(MainActivity2::class.java).get()
    }

    private fun add(name: String, text: String, group: String? = null): FormFieldView {
        val field = FormField().apply {
            this.name = name
            type = "formTextField"
            title = name
            // The group name is stored in the field's data as a field_data JSON object.
            group?.let { data["field_data"] = JSONObject().put("groupName", it) }
        }
        screen.fields.add(field)
        return FormFieldView.createFromField(activity, field, null).also {
            it.setTextValue(text)
            views[name] = it
        }
    }

    private fun invalid(): List<String> {
        // The proxy answers only getScreen, getFieldViews and getApiHandler; any other call gives
        // null.
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VcDataProvider::class.java)) { _, method, _ ->
            when (method.name) {
                "getScreen" -> screen
                "getFieldViews" -> views
                "getApiHandler" -> api
                else -> null
            }
        } as VcDataProvider
        return FormValidator(provider).getInvalidFields().map { it.name }
    }

    /**
     * Null when the view's status is not an error.
     */
    private fun FormFieldView.error() = (formStatus as? FormFieldView.FormStatus.ErrorStatus)?.message

    @Test
    fun expirationYearsMayRunTenYearsAhead() {
        // Last year's expiry is expired.
        val past = add("exp_year", "${thisYear - 1}")
        // Eleven years ahead is invalid, while ten years ahead in billing.exp_year is accepted.
        val far = add("cc_info.exp_year", "${thisYear + 11}")
        add("billing.exp_year", "${thisYear + 10}")
        assertEquals(listOf("exp_year", "cc_info.exp_year"), invalid())
        assertEquals("Your credit card is expired.", past.error())
        assertEquals("Expiration year is invalid.", far.error())
    }

    @Test
    fun aMonthBeforeThisOneIsExpiredInTheCurrentYearOnly() {
        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
        // In the current year, month 0 lies before this month, so exp_month is expired.
        add("exp_year", "$thisYear")
        // Text that is no number reads as month 0.
        val expired = add("exp_month", "xx")
        // The same month 0 in a later year is accepted.
        add("billing.exp_year", "${thisYear + 1}")
        add("billing.exp_month", "xx")
        add("cc_info.exp_year", "$thisYear")
        // The current month of the current year is not expired.
        add("cc_info.exp_month", "$month")
        assertEquals(listOf("exp_month"), invalid())
        assertEquals("Your credit card is expired.", expired.error())
    }

    @Test
    fun theConfirmationMustMatchThePasswordWhichMustNotHoldTheUsername() {
        add("username", "jdoe")
        // The password holds the username "jdoe", and the confirmation differs from it.
        val password = add("password", "xjdoe1")
        val confirmation = add("password_confirmation", "xjdoe2")
        assertEquals(listOf("password", "password_confirmation"), invalid())
        assertEquals("Password cannot contain the word your username", password.error())
        assertEquals("Password Confirmation does not match Password.", confirmation.error())

        // Without a confirmation field the username is not checked; the name may also come from
        // the request's parameters.
        screen.fields.clear(); views.clear()
        add("password", "xjdoe1")
        assertEquals(emptyList<String>(), invalid())
        add("password_confirmation", "xjdoe1")
        // There is no username field, so the name comes from the request parameters.
        api.params["username"] = "jdoe"
        // The confirmation now matches, so only the username check fails.
        assertEquals(listOf("password"), invalid())
    }

    @Test
    fun aGroupReportsOneFieldAndAValidMemberClearsIt() {
        add("first", "", group = "contact")
        add("second", "", group = "contact")
        add("other", "")
        // Both members of contact are empty, but only the first is reported; the ungrouped empty
        // field is reported too.
        assertEquals(listOf("first", "other"), invalid())
        assertEquals("first field is missing", (views["first"] as FormFieldView).error())
        assertNull((views["second"] as FormFieldView).error())

        // One valid member clears the whole group; "other" is outside it and stays invalid.
        add("third", "555", group = "contact")
        assertEquals(listOf("other"), invalid())
    }
}
