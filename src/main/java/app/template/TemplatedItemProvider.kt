/*
 * Supplies a list's form fields, optionally narrowed by a request, and their backing data objects.
 */
package app.template

import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject
import ranges.ListRequest

interface TemplatedItemProvider {
    fun getItems(request: ListRequest?): List<FormField>
    fun getDataObjects(): List<JSONObject>
}
