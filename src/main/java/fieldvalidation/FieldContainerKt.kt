/*
 * Adds a validateField extension to FieldContainer that takes a FormField and has an empty body.
 */
package fieldvalidation

import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer

fun FieldContainer.validateField(field: FormField) {}
