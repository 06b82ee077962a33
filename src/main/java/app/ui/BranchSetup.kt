package app.ui

import android.text.TextUtils
import em.b_2
import em.e_2
import org.json.JSONException
import org.json.JSONObject
import json.JsonUtils

class BranchSetup {

    private val callback = BranchInitCallback()

    fun initialize() {
        DeepLinkHandler.clearDeepLink()
        // Clears any earlier deep link before starting a new session, so stale links are not
        // replayed.
        b_2.z0(null).c(callback).a()
    }

    internal class BranchInitCallback : b_2.g_2 {
        override fun a(referringParams: JSONObject?, branchError: e_2?) {
            if (referringParams == null) return
            DebugLog.logInfo(this, "branch.io onInitFinished, referringParams: $referringParams")
            // A non-empty "mobile_url" takes priority and marks the action as "url"; otherwise the
            // payload's own "type" is used.
            val actionType = when {
                TextUtils.isEmpty(referringParams.optString("mobile_url")).not() -> "url"
                else -> referringParams.optString("type")
            }
            DebugLog.logInfo(this, "branch.io onInitFinished, actionType: $actionType")
            // Payloads with neither field are ignored and no pending URL is stored.
            if (actionType.isNullOrEmpty()) return
            try {
                // A failed put is only logged; the params are still forwarded without
                // "action_type".
                referringParams.put("action_type", actionType)
            } catch (ex: JSONException) {
                DebugLog.logError(this, "branch.io onInitFinished, error: ${ex.message}")
            }
            val pendingUrl = JsonUtils.toJsonString(referringParams)
            DeepLinkHandler.setPendingUrl(pendingUrl)
        }
    }
}
