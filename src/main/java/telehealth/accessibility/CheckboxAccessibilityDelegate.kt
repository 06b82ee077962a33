/*
 * Presents a checkbox field as a CheckBox to accessibility services, naming it "checkbox" as its
 * secondary title.
 */
package telehealth.accessibility

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.CheckboxField
import kotlin.reflect.KClass

open class CheckboxAccessibilityDelegate(
    view: CheckboxField,
    itemData: FormField?,
    label: TextView,
    private val checkButton: View
) : BaseAccessibilityDelegate<CheckboxField>(view, itemData, label) {
    /**
     * State comes from the separate check button's selected flag, read fresh on each call.
     */
    override fun getPrimaryText(): String? =
        if (checkButton.isSelected) formatString("selected") else formatString("not selected")

    override fun getSecondaryTitle(): String? = formatString("checkbox")
    override fun getViewClass(): KClass<*> = CheckBox::class
}
