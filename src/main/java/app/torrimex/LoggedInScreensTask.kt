/*
 * Downloads the screens for the signed-in member with a POST to
 * screens/logged_in_background_download when a user exists and the shared throttle allows it.
 * shouldDownload is checked first. After it passes, a missing or empty member ID is logged as a
 * network event and reported as FAILED. demo_mode_enabled is sent only when the resource flag does
 * not disable demo mode and SdkConfig has it enabled.
 */
package app.torrimex

import app.operation.OperationStatus
import app.operation.ResultOperation
import app.operation.ResultOperation.OperationResult
import app.util.DebugLog
import app.ui.EventCategory
import app.ui.SdkUtils
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkConfig
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.api.ApiClient
import com.gardafen.members.sdk.api.ApiResponse
import org.json.JSONObject
import app.res.BoolResources
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class LoggedInScreensTask(
    private val activityBase: ActivityBase
) : ResultOperation<ApiResponse>() {

    override val isRequiresScope: Boolean = true

    // Runs when a current form exists, this is not a stub build, no form is active or there is no active session,
    // and at least 30 seconds have passed since the last background download.
    private val shouldDownload: Boolean get() = SdkTracker.currentUser?.let { !SdkUtils.isStubBuild() && (!SdkTracker.isFormActive || (MainActivity.instance.activeVideoScreen == null)) && DownloadThrottle.hasIntervalElapsed(30.toDuration(DurationUnit.SECONDS)) } ?: false

    override suspend fun createResultAsync(): OperationResult<ApiResponse> {
        if (!shouldDownload) return OperationResult(OperationStatus.SUCCESS, null)

        // takeIf turns an empty ID into null, so both null and empty IDs take the failure branch
        // below.
        val memberId = SdkTracker.currentUser?.getMemberID().takeIf { !it.isNullOrEmpty() }

        if (memberId == null) {
            SdkTracker.appTheme?.logEvent(EventCategory.NETWORK, "logged-in background download: no member_id")
            return OperationResult(OperationStatus.FAILED, null)
        }

        val paramMap: HashMap<String, Any> = HashMap()

        if (!activityBase.resources.getBoolean(BoolResources.disableDemoMode)) {
            if (SdkConfig.getInstance().isDemoModeEnabled()) {
                paramMap["demo_mode_enabled"] = "1"
            }
        }

        paramMap["logged_in_member_id"] = memberId

        val result = SdkTracker.apiConfig.makeApiCall(ApiClient.HttpMethod.POST, "screens/logged_in_background_download", paramMap, false)
        val isSuccess = result.first
        val response = result.second

        return if (isSuccess) {
            val responseObject = response as JSONObject
            val apiResponse = ApiResponse(activityBase, responseObject)

            DebugLog.logInfo(this, " successfully received initial logged in screens")

            // Recorded only after the ApiResponse is built, so an exception there leaves the
            // throttle unchanged and the next check can try again.
            DownloadThrottle.recordRun()

            OperationResult(OperationStatus.SUCCESS, apiResponse)
        } else {
            DebugLog.logError(this, "Failed to get logged in screens")
            OperationResult(OperationStatus.FAILED, null)
        }
    }
}
