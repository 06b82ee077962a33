/*
 * Shows providers as card rows built from the list JSON. buildRows copies each item's "cell_data"
 * into a CardRowData. A REFRESH_STACK event merges the screen's "filter_data" into the request
 * params. onDataReady opens the "ConsultationBhProviderProfile" modal with the received data, and
 * the list has no header.
 */
package app.screens2

import app.activity.ActivityExtra
import app.activity.ActivityType
import json.JsonDeserializerRegistry
import app.message.CardRowData
import app.ui.AppUtils
import com.gardafen.members.sdk.data.Action
import org.json.JSONObject

/**
 * Screen for a list of providers
 */
open class ProviderListScreen : ResultListScreen() {
    companion object {
    }

    /**
     * The registry deserializer may replace the JSONObject; if it gives null, the raw object is
     * used, and anything that is not a JSONObject ends the method. For example, filter
     * {"city":"Oslo","zip":""} with params {zip:"123"} sets city to "Oslo" and removes zip.
     */
    private fun applyFilterData() {
        val rawFilterData = AppUtils.getScreenDataValue(screenData, "filter_data")
        ((rawFilterData as? JSONObject)
            ?.let { JsonDeserializerRegistry.instanceFor<JSONObject>()?.fromJsonOrNull(it) }
            ?: rawFilterData as? JSONObject ?: return).let { filterData ->
            val it = filterData.keys()
            // The form's params map is changed in place.
            val urlParams = formParams.params
            while (it.hasNext()) {
                val key = it.next()
                filterData.optString(key).also { val filterValue = it
                    // isNull is checked on its own, separately from the empty-string test, and a
                    // value already equal is not written again.
                    if (filterData.isNull(key) || filterValue.isEmpty()) urlParams.remove(key)
                    else if(urlParams[key] != filterValue) urlParams[key] = filterValue
                }
            }
        }
    }

    override fun onActivityEvent(activityType: ActivityType, extra: HashMap<ActivityExtra, Any>?) {
        super.onActivityEvent(activityType, extra)
        // The filter is applied only for REFRESH_STACK, after the base class has handled the
        // event.
        if (activityType == ActivityType.REFRESH_STACK) applyFilterData()
    }

    override fun hasHeader(): Boolean {
        return false
    }

    override fun onDataReady(data: JSONObject?) {
        performAction(Action().apply {
            type = "modal_screen"
            value = "ConsultationBhProviderProfile"
            this.data = data
        }, null)
    }

    /**
     * When listData is null the method returns before clearing, so the existing rows stay.
     */
    override fun buildRows() {
        val listData = listData ?: return

        rows.clear()

        for (i in 0 until listData.length()) {
            // Items that are not objects, or that have no "cell_data", are skipped, so there can
            // be fewer rows than list items.
            val item = listData.optJSONObject(i) ?: continue
            val cell = item.optJSONObject("cell_data") ?: continue
            val cellRow = CardRowData(
                cell.optString("title"),
                cell.optString("subtitle"),
                item,
                this
            )
            cellRow.apply {
                locationSubtitle = cell.optString("location_subtitle")
                availableNow = cell.optString("available_now")
                // optBoolean gives false and optString gives "" when a key is missing.
                bhAcceptsVideo = cell.optBoolean("accepts_video")
                bhCanPrescribe = cell.optBoolean("can_prescribe")
                bhIsPsychiatrist = cell.optBoolean("is_psychiatrist")
                bhNotAcceptingNewPatients = cell.optBoolean("not_accepting_new_patients", false)
                profileImage = cell.optString("profile_image")
                graySubtitle = cell.optString("gray_subtitle")
                vpcpLabel = cell.optString("vpcp_label")
                vpcpTooltip = cell.optString("vpcp_tooltip")
            }
            rows.add(cellRow)
        }
    }
}
