/*
 * Checkbox description for a multi-entry field that also tells users a right swipe shows details.
 */
package telehealth.accessibility

import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.MultiEntryField

class SwipeCheckboxAccessibilityDelegate(
    view: MultiEntryField,
    itemData: FormField?,
    label: TextView,
    checkButton: View
) : CheckboxAccessibilityDelegate(view, itemData, label, checkButton) {
    /**
     * The base activation hint comes first, then the swipe hint.
     */
    override fun getHint2(): String = super.getHint2() + " " + formatString("Swipe right for details.")
}
