/*
 * Serves one data set and one templated field of a TemplatedList, both chosen by key. Missing keys
 * are only logged, so construction never fails; data objects are read once, while fields are
 * rebuilt on every getItems call.
 */
package app.template

import app.tag.TemplatedList
import app.util.DebugLog
import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject
import ranges.ListRequest

internal class TemplatedListItemProvider(
    private val templatedList: TemplatedList,
    private val dataKey: String,
    private val fieldKey: String,
    private val itemBinder: ((JSONObject, JSONObject, Int, Int) -> Unit)?
) : TemplatedItemProvider {
    private val dataObjects: List<JSONObject>

    init {
        if (!templatedList.data.containsKey(dataKey)) {
            DebugLog.logError(
                this,
                "Data set with key=[$dataKey] is missing. Available keys=[${templatedList.data.keys}]"
            )
        }

        if (!templatedList.fields.containsKey(fieldKey)) {
            DebugLog.logError(
                this,
                "Templated field with key=[$fieldKey] is missing. Available keys=[${templatedList.fields.keys}]"
            )
        }

        // A missing data set becomes an empty list; the unchecked cast does not verify each
        // element is a JSONObject.
        @Suppress("UNCHECKED_CAST")
        dataObjects = templatedList.data[dataKey] as List<JSONObject>? ?: emptyList()
    }

    /**
     * A null request passes a null range; otherwise the range includes both ends, so first 0 and
     * last 9 gives 0..9.
     */
    override fun getItems(request: ListRequest?): List<FormField> =
        templatedList.buildFields(dataKey, fieldKey, request?.let { it.first..it.last }, itemBinder)

    override fun getDataObjects(): List<JSONObject> = dataObjects
}
