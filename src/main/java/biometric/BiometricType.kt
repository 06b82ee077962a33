package biometric

import app.ui.util.localizeOrEmpty

/**
 * Enum representing supported biometric types.
 */
enum class BiometricType {
  /**
   * Fingerprint scan.
   */
  FINGERPRINT,

  /**
   * Face scan.
   */
  FACE,

  /**
   * Iris scan.
   */
  IRIS,

  /**
   * No biometric.
   */
  NONE,

  /**
   * Enum used to represent when multiple auth types are supported.
   */
  MULTIPLE;

  /**
   * Returns the localized display name for this biometric type.
   */
  val displayName: String
    get() {
      // IRIS shares the "Face" label; NONE and MULTIPLE both fall back to a generic label, so
      // every type yields some lookup key.
      val typeName = when (this) {
        FINGERPRINT -> "Fingerprint"
        FACE, IRIS -> "Face"
        NONE, MULTIPLE -> "Biometric Auth"
      }
      // The result can be empty when no localization exists for the key.
      return localizeOrEmpty(typeName)
    }
}
