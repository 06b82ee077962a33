package biometric

/**
 * Interface allowing generic interface to interact with platform-specific biometrics APIs.
 */
interface BiometricProvider {
  /**
   * Initiate the biometric authentication flow.
   *
   * @param listener listener to receive the result of the authentication.
   */
  fun authenticate(listener: ResultListener)

  /**
   * Returns true if biometric auth is available for the current device.
   *
   * The device must support biometric authentication, and the user must have enrolled
   * and set up biometric authentication in their device settings for this to return true.
   *
   * @return true if biometric auth is currently available for use
   */
  val isAvailable: Boolean

  /**
   * Returns true if biometrics are enabled for the current user.
   *
   * The process of enabling biometrics has two steps. First is enrollment in the device OS
   * settings. Once the user is enrolled, they may enable or disable biometrics via the app.
   *
   * @return true if the member has enabled biometrics
   */
  val isEnabled: Boolean

  /**
   * Returns the type of biometric scan the member is enrolled for.
   *
   * @return the member's biometric type
   */
  val biometricType: BiometricType

  /**
   * Returns the name of the user's biometric type.
   *
   * This will return the name of ``biometricType`` if a biometric type is detected and
   * biometrics are available on the device, or ``NONE`` otherwise.
   *
   * @return the name of the user's biometric type
   */
  val typeName: String

  /**
   * Cancel any ongoing biometric authentication process.
   */
  fun cancel()

  /**
   * Listener to receive the result of a biometric authentication.
   */
  interface ResultListener {
    // errorCode is 0 on success and on the no-op provider; otherwise it carries the platform error
    // code.
    fun onResult(success: Boolean, errorCode: Int)
  }
}
