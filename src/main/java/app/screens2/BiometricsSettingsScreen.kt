/*
 * Lets the user turn biometric sign-in on or off with a switch field taken from the screen model.
 * bindScreen finds the "touchIDSwitch" field and sets its title and value. It adds a
 * "biometricsUnavailable" text field to the shared model if one is not there, lets the base class
 * bind, then syncs the switch and replaces its listener. Turning the switch on asks for
 * authentication, and only a successful result in handleAuthResult stores the setting. Turning it
 * off writes the setting at once. onStart re-syncs the title and switch state every time the
 * screen starts.
 */
package app.screens2

import android.view.View
import app.base.BaseScreen
import app.ui.util.localize
import biometric.BiometricType
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.SwitchFieldView

/**
 * Settings screen for turning biometric authentication on or off.
 */
class BiometricsSettingsScreen : BaseScreen() {
    /**
     * Null until bindScreen runs, and also when the model has no "touchIDSwitch" field; in that
     * case every switch update does nothing.
     */
    private var biometricsSwitchField: FormField? = null
    /**
     * Found or created in addUnavailableField; its view is shown only while biometrics are
     * unavailable.
     */
    private var biometricsInfoField: FormField? = null

    companion object {}

    /**
     * An existing field of that name is reused, so binding the same Screen again does not add a
     * second copy.
     */
    private fun addUnavailableField() {
        // Add message field shown when biometrics are unavailable, once: the screen's model is shared
        biometricsInfoField = FormField.getFieldByName(screenData.fields, "biometricsUnavailable") ?: FormField().apply {
            name = "biometricsUnavailable"
            type = "text"
            val biometricType = activity.biometricManager.biometricType.displayName
            // With BiometricType.NONE the message asks the user to enable the feature on the
            // device, and the same display name fills both %s slots; any other type gets the "try
            // again" text.
            title =
                if (activity.biometricManager.biometricType == BiometricType.NONE) {
                    localize(
                        "To use %s for the app, you must first have %s enabled on your device.",
                        biometricType,
                        biometricType
                    )
                } else {
                    localize(
                        "%s is currently unavailable on this device. Please try again another time.",
                        biometricType
                    )
                }
            // Inside apply, this is the new FormField, so it is added to the model only on the
            // creation path.
            screenData.fields.add(this)
        }
    }

    private fun applyBiometricsChange(checked: Boolean) {
        // A toggle that arrives while the activity is not in the foreground neither prompts nor
        // changes the stored setting.
        if (!MainActivity.isInForeground) return
        // Enabling is not stored here; it waits for a successful result in handleAuthResult.
        if (checked) requestAuth()
        else {
            SdkTracker.screenManager.user?.setBiometricsEnabled(false)
        }
    }

    private fun updateSwitchState() {
        // Returns quietly if the field is missing or its view is not a SwitchFieldView.
        val switch = biometricsSwitchField?.view as? SwitchFieldView ?: return
        if (activity.biometricManager.isAvailable) {
            // Set switch state without listener
            val listener = switch.checkedChangeListener
            switch.setOnCheckedChangeListener(null)
            switch.setChecked(isBiometricsEnabled)
            switch.setOnCheckedChangeListener(listener)
            switch.isEnabled = true
            biometricsInfoField?.view?.visibility = View.GONE
        } else {
            // The checked value is left as it is; the switch is only disabled and the info message
            // is shown.
            switch.isEnabled = false
            biometricsInfoField?.view?.visibility = View.VISIBLE
        }
    }

    /**
     * Writes into the model field, not the view: "Y" or "N" goes into text and into the first
     * option's name and value. For example, enabled gives "Y".
     */
    private fun updateSwitchTitle() {
        biometricsSwitchField?.also {
            val fieldValue = if (isBiometricsEnabled) "Y" else "N"
            it.title = localize("Use %s", activity.biometricManager.biometricType.displayName)
            it.text = fieldValue
            if (it.options.size > 0) {
                it.options[0].name = fieldValue
                it.options[0].value = fieldValue
            }
        }
    }

    override fun onAuthenticationResult(success: Boolean, args: Int?) {
        handleAuthResult(success, args!!)
    }

    /**
     * On failure the switch is re-synced from the stored setting. For example, a user flips it on,
     * authentication fails, isBiometricsEnabled is still false, so the switch goes back to
     * unchecked and the base class handles the failure.
     */
    fun handleAuthResult(success: Boolean, args: Int) {
        if (success) SdkTracker.screenManager.user?.setBiometricsEnabled(true)
        else {
            updateSwitchState()
            super.onAuthenticationResult(success, args)
        }
    }

    /**
     * The model is edited before super.bindScreen so the added info field is already in
     * screenData.fields when the base binding runs.
     */
    override fun bindScreen(screen: Screen) {
        screenData = screen
        biometricsSwitchField = FormField.getFieldByName(screen.fields, "touchIDSwitch")

        // Update switch and add info field
        updateSwitchTitle()
        addUnavailableField()
        super.bindScreen(screen)
        // updateSwitchState reads the fields' views, so it runs after the base binding.
        updateSwitchState()

        // Replace switch checked change listener
        (fieldViews["touchIDSwitch"] as SwitchFieldView?)?.apply {
            setOnCheckedChangeListener { _, isChecked -> applyBiometricsChange(isChecked) }
        }
    }

    override fun onStart() {
        super.onStart()
        updateSwitchTitle()
        navigator.titleView?.text = screenData.title
        updateSwitchState()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Read fresh on each access; false when there is no user.
     */
    private val isBiometricsEnabled: Boolean
        get() = SdkTracker.screenManager?.user?.let{it.hasBiometricsEnabled() } ?: false
}
