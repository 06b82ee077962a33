package biometric

/**
 * Non-functional implementation of ``BiometricProvider`` used if biometrics are not supported
 * by the current platform.
 */
open class NoBiometricProvider : BiometricProvider {
  /**
   * Reports failure at once with code 0 so callers never wait on a prompt that cannot appear.
   */
  override fun authenticate(listener: BiometricProvider.ResultListener) {
    listener.onResult(false, 0)
  }

  /**
   * Nothing is ever started, so there is nothing to cancel.
   */
  override fun cancel() {

  }

  /**
   * Matches the interface rule of reporting the NONE name when biometrics are unavailable.
   */
  override val typeName: String
    get() = BiometricType.NONE.toString()

  override val biometricType: BiometricType
    get() = BiometricType.NONE

  override val isAvailable: Boolean
    get() = false

  override val isEnabled: Boolean
    get() = false
}
