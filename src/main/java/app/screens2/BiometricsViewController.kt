/*
 * Handles the result of a biometric prompt. A positive result turns biometrics on for the current
 * user and completes the screen. A negative result goes to the base screen's handling.
 */
package app.screens2

import app.base.BaseScreen
import com.gardafen.members.sdk.SdkTracker

class BiometricsViewController : BaseScreen() {
    companion object {
        @JvmField
        var TAG = "BiometricsViewController"
    }
    private fun enableBiometrics() {
        // With no current user, the screen still completes without enabling biometrics.
        val user = SdkTracker.screenManager.user
        user?.apply {
            setBiometricsEnabled(true)
        }
        completeScreen()
    }
    fun handleBiometricResult(isPositive: Boolean, requestCode: Int) {
        if(isPositive) {
            enableBiometrics()
        } else {
            // Only negative results reach the base implementation. Positive ones never do.
            super.onAuthenticationResult(isPositive, requestCode);
        }
    }
    override fun onAuthenticationResult(isPositive: Boolean, requestCode: Int?) {
        handleBiometricResult(isPositive, requestCode!!);
    }
}
