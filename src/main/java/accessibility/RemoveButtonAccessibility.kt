package accessibility

import app.widgets.RemoveButton
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView

class RemoveButtonAccessibility(
    removeButton: RemoveButton,
    private val formTextFieldContainer: FormFieldView,
    private val removeButtonTitle: String,
    field: FormField,
) : BaseFieldAccessibility<RemoveButton>(removeButton, field) {
    /**
     * Announces the value of the container field this button removes.
     */
    override val primaryText: String
        get() = formatString("Value %s", formTextFieldContainer.text)

    override val hint: String?
        get() = formatString("Double tap to activate")

    override val secondaryTitle: String?
        get() = formatString("button")

    override val titleKey: String
        get() = removeButtonTitle

    /**
     * Qualifies the button title with the container's title, so several remove buttons can be told
     * apart.
     */
    override val titleQualifier: String?
        get() = formTextFieldContainer.title
}
