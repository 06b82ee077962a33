/*
 * Describes a switch field for accessibility services. Its spoken type is "switch", but the class
 * name it reports is Button.
 */
package telehealth.accessibility

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.TextView
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.SwitchFieldView
import com.gardafen.members.sdk.views.ToggleSwitch
import kotlin.reflect.KClass

@SuppressLint("UseSwitchCompatOrMaterialCode")
class SwitchAccessibilityDelegate(
    view: SwitchFieldView,
    itemData: FormField?,
    label: TextView,
    private val tdSwitch: ToggleSwitch
) : BaseAccessibilityDelegate<SwitchFieldView>(view, itemData, label) {
    /**
     * Read on each call, so the description follows the ToggleSwitch's current checked state.
     */
    override fun getPrimaryText(): String? = if (tdSwitch.isChecked) formatString("selected") else formatString("not selected")

    override fun getSecondaryTitle(): String? = formatString("switch")
    override fun getViewClass(): KClass<*> = Button::class
}
