/*
 * Fetches the initial screens with a POST to screens/background_download, sending the supported
 * biometric type, at most once per 30-minute window of the shared DownloadThrottle. A skipped run
 * reports SUCCESS with null data, and a failed call reports FAILED with null data. A successful
 * call records the run and wraps the JSON in an ApiResponse.
 */
package app.torrimex

import app.operation.OperationStatus
import app.operation.ResultOperation
import app.operation.ResultOperation.OperationResult
import app.util.DebugLog
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.api.ApiClient
import com.gardafen.members.sdk.api.ApiResponse
import org.json.JSONObject
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Background download of the initial screens, skipped while the shared download throttle has not elapsed.
 */
internal class InitialScreensTask(
    private val mainActivity: MainActivity
) : ResultOperation<ApiResponse>() {

    override val isRequiresScope: Boolean = true

    // Skip if within throttle window
    private val isDue: Boolean get() = DownloadThrottle.hasIntervalElapsed(30.toDuration(DurationUnit.MINUTES))

    override suspend fun createResultAsync(): OperationResult<ApiResponse> {
        // Skipping is reported as SUCCESS with null data, which the listener in
        // BackgroundDownloadTask passes over.
        if (!isDue) return OperationResult(OperationStatus.SUCCESS, null)

        val paramMap = hashMapOf<String, Any>("supported_biometrics" to mainActivity.biometricManager.typeName)

        val result = SdkTracker.apiConfig.makeApiCall(ApiClient.HttpMethod.POST, "screens/background_download", paramMap, false)
        val success = result.first
        val response = result.second

        return if (success) {
            // The run is recorded before the response is wrapped, so the 30-minute window restarts
            // even if building the ApiResponse throws.
            DownloadThrottle.recordRun()
            val apiResponse = ApiResponse(mainActivity, response as JSONObject)

            DebugLog.logInfo(this, " successfully received initial screens")

            return OperationResult(OperationStatus.SUCCESS, apiResponse)
        } else {
            DebugLog.logError(this, " error retrieving initial screens")
            OperationResult(OperationStatus.FAILED, null)
        }
    }
}
