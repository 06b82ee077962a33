package app.templates

import app.ui.util.ElementFactory
import app.ui.util.JsonArrayUtils
import com.gardafen.members.sdk.data.Screen
import org.json.JSONArray
import org.json.JSONObject

/**
 * Merges a new set of data items into an already existing dataset, or stores it under
 * [dataSetKey] when no dataset exists yet.
 */
fun Screen.mergeDataSet(newDataSet: JSONArray, dataSetKey: String) {
    // Without a root source or a "templated_list" object there is nowhere to store data, so the
    // new items are dropped.
    val rootSource = ElementFactory.getRootSource(this)
    val templateElement = rootSource?.optJSONObject("templated_list") ?: return

    val dataObject = templateElement.optJSONObject("data") ?: JSONObject()
    val currentDataSet = dataObject.optJSONArray(dataSetKey)
    if (currentDataSet != null) {
        JsonArrayUtils.mergeArrays(currentDataSet, newDataSet)
    } else {
        dataObject.put(dataSetKey, newDataSet)
    }

    // Written back because the "data" object may be new and not yet attached to the template
    // element.
    JsonArrayUtils.putValue(templateElement, "data", dataObject)
}
