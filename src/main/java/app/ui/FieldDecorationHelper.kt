package app.ui

import com.gardafen.members.sdk.data.FormField

/**
 * Utility object for handling form field decorations.
 * Provides a centralized way to determine decoration types for different field types.
 */
public object FieldDecorationHelper {

    /**
     * Gets the decoration type for a given form field.
     *
     * @param field The form field to get decoration type for
     * @return The decoration type as a string, or null if no decoration type is specified
     */
    @JvmStatic
    public fun getDecorationType(field: FormField): String? {
        // Null only when the field has no data object; a missing key gives optString's empty
        // string, not null.
        return FormFieldUtils.getFieldData(field)?.optString("decorationType")
    }
}
