/*
 * Starts a Branch session and turns its referring parameters into a pending deep link. initialize
 * clears any earlier deep link before init, so only this callback's result can set a new one. The
 * callback tags the JSON with an action_type and passes its string form to
 * DeepLinkHandler.setPendingUrl.
 */
package app.ui

import android.text.TextUtils
import io.branch.referral.Branch
import io.branch.referral.BranchError
import org.json.JSONException
import org.json.JSONObject
import json.JsonUtils
import app.util.DebugLog

class BranchSetup {

    private val callback = BranchInitCallback()

    fun initialize() {
        DeepLinkHandler.clearDeepLink()
        Branch.sessionBuilder(null).withCallback(callback).init()
    }

    internal class BranchInitCallback : Branch.BranchReferralInitListener {
        override fun onInitFinished(referringParams: JSONObject?, branchError: BranchError?) {
            if (referringParams == null) return
            DebugLog.logInfo(this, "branch.io onInitFinished, referringParams: $referringParams")
            // A non-empty mobile_url wins and gives "url"; otherwise the type field is used, so
            // {"type": "offer"} yields "offer".
            val actionType = when {
                TextUtils.isEmpty(referringParams.optString("mobile_url")).not() -> "url"
                else -> referringParams.optString("type")
            }
            DebugLog.logInfo(this, "branch.io onInitFinished, actionType: $actionType")
            // optString gives an empty string for a missing key, so parameters with neither
            // mobile_url nor type stop here and set no pending link.
            if (actionType.isNullOrEmpty()) return
            try {
                referringParams.put("action_type", actionType)
            } catch (ex: JSONException) {
                // A failed put is only logged, and the parameters are still stored without
                // action_type.
                DebugLog.logError(this, "branch.io onInitFinished, error: ${ex.message}")
            }
            val pendingUrl = JsonUtils.toJsonString(referringParams)
            DeepLinkHandler.setPendingUrl(pendingUrl)
        }
    }
}
