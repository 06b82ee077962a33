/*
 * Implements BiometricProvider on the AndroidX BiometricPrompt, accepting weak-class biometrics. A
 * single prompt is built at construction on the main-thread executor. authenticate stores the
 * caller's listener and shows the prompt, and the prompt callback reports success or an error code
 * to that listener. When the platform check fails, a localized dialog naming the detected type is
 * shown instead; the hardware type itself is detected once from package manager features.
 */
package biometric

import android.content.pm.PackageManager
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.ClickActionListener
import java.util.concurrent.Executor
import app.ui.util.localize

/**
 * Android implementation of the ``BiometricProvider`` interface.
 */
class BiometricAuthenticator(private val mainActivity: MainActivity) : BiometricProvider {

  /**
   * Prompt callbacks run on the main thread through this executor.
   */
  private val executor: Executor = ContextCompat.getMainExecutor(mainActivity)
  /**
   * This must stay after executor, because property initializers run in declaration order and
   * createPrompt reads executor.
   */
  private val biometricPrompt = createPrompt()

  /**
   * Replaced on each authenticate call, so prompt results go to the most recent listener.
   */
  private var listener: BiometricProvider.ResultListener? = null

  /**
   * Lazy, so package features are read once on first use and then cached.
   */
  override val biometricType: BiometricType by lazy { detectBiometricType() }

  /**
   * Internal check if biometrics are enabled for the current user.
   */
  private val isBiometricsEnabled: Boolean
    get() {
      val user = SdkTracker.currentUser
      return user != null && user.hasBiometricsEnabled()
    }

  /**
   * Check if biometrics are enabled and supported by both the platform and user.
   */
  override val isEnabled: Boolean
    get() = isAvailable && isBiometricsEnabled

  override fun cancel() {
    biometricPrompt.cancelAuthentication()
  }

  override val typeName: String
    get() {
      val type = biometricType
      // Reports NONE when no type was detected or the platform check currently fails, even if the
      // hardware is present.
      return if (type == BiometricType.NONE || !isAvailable) BiometricType.NONE.toString() else type.toString()
    }

  override fun authenticate(listener: BiometricProvider.ResultListener) {
    if (isAvailable) {
      this.listener = listener
      biometricPrompt.authenticate(buildPromptInfo())
    } else {
      showUnavailableDialog()
    }
  }

  /**
   * Checks if biometric authentication is supported by the platform and user identity.
   */
  override val isAvailable: Boolean
    get() {
      val biometricManager = BiometricManager.from(mainActivity)
      // Only BIOMETRIC_SUCCESS counts, so missing hardware and missing enrollment both yield
      // false.
      val biometricStatus = biometricManager.canAuthenticate(BIOMETRIC_WEAK)
      return biometricStatus == BIOMETRIC_SUCCESS
    }

  /**
   * Detect the type of biometric supported by the hardware, if available.
   */
  private fun detectBiometricType(): BiometricType {
    val types = mutableListOf<BiometricType>()
    val packageManager = mainActivity.packageManager
    if (packageManager != null) {
      // FEATURE_FACE and FEATURE_IRIS exist only from API 29, so they are checked only on those
      // versions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
          types.add(BiometricType.FACE)
        }
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
          types.add(BiometricType.IRIS)
        }
      }
      if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
        types.add(BiometricType.FINGERPRINT)
      }
    }
    // Example: face and fingerprint features both present give MULTIPLE, while fingerprint alone
    // gives FINGERPRINT.
    return when (types.size) {
      0 -> BiometricType.NONE
      1 -> types.single()
      else -> BiometricType.MULTIPLE
    }
  }

  private fun createPrompt() = BiometricPrompt(mainActivity, executor, object : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
      super.onAuthenticationError(errorCode, errString)
      // Errors, including cancellation, report false together with the prompt's error code.
      listener?.onResult(false, errorCode)
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
      super.onAuthenticationSucceeded(result)
      // Success reports 0 as the error code.
      listener?.onResult(true, 0)
    }

    // A rejected attempt does not notify the listener; the prompt stays open for another try.
    override fun onAuthenticationFailed() {
      super.onAuthenticationFailed()
    }
  })

  /**
   * Builds a new ``BiometricPrompt.PromptInfo`` object.
   */
  private fun buildPromptInfo(): BiometricPrompt.PromptInfo {
    // The builder requires negative button text when device credentials are not allowed, hence the
    // empty-string fallback. Turning confirmation off lets passive methods such as face finish
    // without a confirm tap.
    return BiometricPrompt.PromptInfo.Builder()
        .setTitle(localize("Verify It's You") ?: "Verify It\'s You")
        .setNegativeButtonText(localize("Cancel") ?: "")
        .setAllowedAuthenticators(BIOMETRIC_WEAK)
        .setConfirmationRequired(false)
        .build()
  }

  /**
   * Show a dialog alerting that biometrics are unavailable for the device.
   */
  private fun showUnavailableDialog() {
    val name = biometricType.displayName
    val title = "Uh oh!"
    val messageFormat = "%s is currently unavailable on this device. Please try again another time."
    mainActivity.showDialog(
      localize(title),
      null,
      localize(messageFormat, name),
      null,
      listOf(FormField().apply {
        this.title = localize("Ok")
        // Tapping Ok only clears the activity's loading state.
        clickActionListener = ClickActionListener { button ->
          onUnavailableConfirmed(button)
        }
      }), false, null
    )
  }

  /**
   * Callback for after member confirms biometric unavailable dialog prompt.
   */
  private fun onUnavailableConfirmed(button: FormField) {
    mainActivity.setLoading(false)
  }
}
