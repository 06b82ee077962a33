package phone.input

import app.ui.SimpleTextWatcher
import com.gardafen.members.sdk.data.FieldOption

/**
 * Formatter that updates the text of a phone input as the user types.
 */
interface PhoneInputFormatter : SimpleTextWatcher {
    /**
     * Sets the country option used for the calling code and the length limit.
     */
    fun setCountryData(option: FieldOption?)
}
