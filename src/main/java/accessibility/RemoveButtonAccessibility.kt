/*
 * Announces a remove button as a button. Its title is the supplied string, qualified by the
 * container's title, and the container's current text is read out as the value.
 */
package accessibility

import formfields.FormFieldView as RemoveButton
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView

class RemoveButtonAccessibility(
    removeButton: RemoveButton,
    private val formTextFieldContainer: FormFieldView,
    private val removeButtonTitle: String,
    field: FormField,
) : BaseFieldAccessibility<RemoveButton>(removeButton, field) {
    /**
     * The container's text is read each time, so the value follows edits to the field.
     */
    override fun getPrimaryText(): String = formatString("Value %s", formTextFieldContainer.text)

    override fun getHint2(): String? = formatString("Double tap to activate")

    override fun getSecondaryTitle(): String? = formatString("button")

    override fun getTitleKey(): String = removeButtonTitle

    override fun getTitleQualifier(): String? = formTextFieldContainer.title
}
