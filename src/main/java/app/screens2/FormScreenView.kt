/*
 * Contract for a view showing a named form, its subtitle and fields.
 */
package app.screens2

import com.gardafen.members.sdk.data.FormField

interface FormScreenView {
    val name: String
    val subtitle: String
    fun setFields(fields: List<FormField>)
}
