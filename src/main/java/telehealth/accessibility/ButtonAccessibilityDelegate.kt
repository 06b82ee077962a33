/*
 * Describes a yes/no option cell to accessibility services as a button. Its title joins the base
 * title, the item text and an extra description that can be set later. The activation hint can be
 * switched on or off after construction.
 */
package telehealth.accessibility

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.TextView
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.YesNoOptionCell
import kotlin.reflect.KClass

@SuppressLint("UseSwitchCompatOrMaterialCode")
class ButtonAccessibilityDelegate(
    view: YesNoOptionCell,
    private val itemData2: FormField?,
    label: TextView,
    private var activationEnabled: Boolean
) : BaseAccessibilityDelegate<YesNoOptionCell>(view, itemData2, label) {
    override fun getHint2(): String? = if (activationEnabled) super.getHint2() else null

    override fun getTitleKey(): String? {
        // The item text is only read out when an accessibility label is set
        val label = (itemData2?.text?.takeUnless { itemData2?.accessibilityLabel.isNullOrBlank() } ?: "")

        // With accessibility label "Confirm", text "Yes" and extra description "Required" this
        // gives "Confirm Yes\nRequired". Without a label, the text part is empty, giving the
        // visible label plus " \n".
        return super.getTitleKey() + ' ' + label + '\n' + (extraDescription ?: "")
    }

    override fun getViewClass(): KClass<*> = Button::class

    private var extraDescription: String? = null

    fun setExtraDescription(description: String?) {
        extraDescription = description
    }

    fun setActivationEnabled(enabled: Boolean) {
        activationEnabled = enabled
    }
}
