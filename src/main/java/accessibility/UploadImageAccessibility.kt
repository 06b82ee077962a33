/*
 * Announces an image upload slot as a button. The hint depends on whether a preview image is set,
 * and the title gives the slot's position or marks it as optional.
 */
package accessibility

import app.accessibility.AccessibilityAnnouncer
import app.ui.FormatterProvider
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.views.PlaceholderImageView

class UploadImageAccessibility(
    view: PlaceholderImageView,
    private val uploadIndex: Int,
    private val uploadCount: Int
) : AccessibilityAnnouncer<PlaceholderImageView>(
    view,
    FormatterProvider.getFormatter(),
    ActionableSupplier
) {
    override fun getHint2(): String? {
            // A set preview means the slot is populated, so the hint offers editing instead of
            // activation.
            val viewValue = if (accessibleView.isPreviewImageSet()) {
                "${formatString("button, populated.")} \n ${formatString("Double tap to edit.")}"
            } else {
                "${formatString("button")} \n ${formatString("Double tap to activate.")}"
            }
            return viewValue
        }

    /**
     * An index above the count marks an extra, optional slot. Index 4 with count 3 gives "Upload
     * image 4. Optional.", while index 3 with count 3 gives "Upload image 3 of 3."
     */
    override fun getTitleKey(): String? = if (uploadIndex > uploadCount) {
            formatString("Upload image %s. Optional.", uploadIndex)
        } else {
            formatString("Upload image %s of %s.", uploadIndex, uploadCount)
        }

    /**
     * Actionable only while the voice assistant is enabled and debug mode is off.
     */
    private object ActionableSupplier : () -> Boolean {
        override fun invoke(): Boolean {
            return SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode
        }
    }
}
