/*
 * Declares adding a field row under a page index, with a reset step.
 */
package app.ui.form

import android.view.ViewGroup
import com.gardafen.members.sdk.data.FormField

interface FieldRowAdder {
    fun addRow(parent: ViewGroup, pageIndex: Int?, field: FormField): Boolean
    fun reset()
}
