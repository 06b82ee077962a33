/*
 * Contract for a form input: set, get and reset its value, validate it, and report its bottom
 * margin and field definition.
 */
package app.ui;

import com.gardafen.members.sdk.data.FormField;

public interface FormElement {
    void setFieldValue(Object value);
    Object getFieldValue();
    void reset();
    int getBottomMargin();
    void validate();
    FormField getField();
}
