/*
 * Assembles FormParams for a screen's API call from state held by a VcDataProvider. buildRequest
 * makes sure the provider stores a FormParams, works on its copy() result, and hands that to the
 * presenter to prepare. It logs an exception when the ConsultationMembers screen has no member_id.
 * addParams fills a request from hidden fields, form values, the current user, screen data and
 * device status, with each step guarded by screen options or state.
 */
package app.screen

import android.Manifest
import android.content.pm.PackageManager
import app.res.BoolResources
import app.res.StringIds
import app.ui.AppUtils
import app.ui.JsonConverter
import com.gardafen.members.sdk.SdkConfig
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.api.FormParams
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the FormParams (request data) for an API call.
 */
class ScreenRequestBuilder(private val provider: VcDataProvider) {

    // Extract managed properties
    private val context get() = provider.sdkContext
    private val tracker get() = provider.presenter
    private val activity get() = provider.activity
    private val screenInfo get() = provider.screen
    private val screenData get() = provider.fieldValues
    /**
     * Reads and writes go through the provider, so assigning here stores the params via
     * setFormApi.
     */
    private var pendingRequest: FormParams? get() = provider.apiHandler; set(value) { provider.setFormApi(value) }
    private val apiResponse get() = provider.apiService

    fun buildRequest(): FormParams {
        if (pendingRequest == null) {
            pendingRequest = FormParams()
        }

        // The presenter prepares the copy() result, not the instance the provider stores.
        val request = pendingRequest?.copy() ?: FormParams()

        tracker.prepareRequest(request)

        if (screenInfo.name == "ConsultationMembers") {
            val memberId = request.params["member_id"]
            // A missing key gives null and counts as empty, like ""; the request is still returned
            // after logging.
            if (memberId?.toString().isNullOrEmpty()) {
                SdkTracker.appTheme.logException(Exception("ConsultationMembers, member_id empty"))
            }
        }
        return request
    }

    // Adds form parameters to the request
    fun addParams(request: FormParams) {
        // With this option nothing is added, and the request is left as it was.
        if (screenInfo.params.contains("TDScreenOptionDontSendParams")) {
            return
        }

        //first add any hidden fields
        val hiddenFields = apiResponse?.hiddenFields
        if (hiddenFields != null) {
            try {
                val json = hiddenFields
                // If conversion throws, putAll never runs and all hidden fields are skipped; later
                // steps still run.
                request.params.putAll(JsonConverter.toMap(json))
            } catch (_: Exception) { }
        }

        request.collectFormParams(tracker)

        SdkTracker.currentUser?.let { currentUser ->
            if (!AppUtils.isMemberIdSuppressed(activity)) {
                request.params["logged_in_member_id"] = currentUser.memberID
            }
        }

        screenData?.takeIf { it.isNotEmpty() }?.let {
            // A HashMap is copied entry by entry, dropping entries whose key is not a String.
            if (it.containsKey("url_request_data") && it["url_request_data"] is HashMap<*, *>) {
                (it["url_request_data"] as HashMap<*, *>).entries.forEach { (key, value) ->
                    if (key is String) {
                        request.params[key] = value
                    }
                }
            } else if (it.containsKey("url_request_data") && it["url_request_data"] is JSONObject) {
                val jsonObject = it["url_request_data"] as JSONObject
                if (jsonObject.keys().hasNext()) {
                    jsonObject.keys().forEach { key ->
                        try {
                            // A key whose read throws JSONException is skipped; the rest are still
                            // copied.
                            request.params[key] = jsonObject[key]
                        } catch (_: JSONException) {}
                    }
                }
            } else {
                // Without url_request_data, the whole map goes in under one key, e.g. {a=1}
                // becomes selectedData={a=1}.
                request.params["selectedData"] = it
            }
        }

        val found = AppUtils.isPackageInstalled(context, context.resources.getString(StringIds.partner_app_package))
        // Needs both the option and the partner package; otherwise the key is absent, not false.
        if (screenInfo.params.contains("TDScreenOptionKinsaAvailability") && found) {
            request.params["is_kinsa_app_available"] = true
        }

        if (!activity.resources.getBoolean(BoolResources.disableDemoMode)) {
            if (SdkConfig.Companion.getInstance().isDemoModeEnabled()) {
                request.params["demo_mode_enabled"] = "1"
            }
        }

        if (screenInfo.params.contains("TDScreenOptionIncludeAppEntryParams")) {
            request.params["service_status_bluetooth"] = AppUtils.isBluetoothEnabled()
            request.params["service_status_location"] = AppUtils.isLocationEnabled(context)
            request.params["permission_status_location"] = AppUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Only set while the permission is not granted; when it is granted, the key is
                // left out.
                request.params["can_ask_for_location_permission"] = true
            }
        }

        // Added on every call that passes the early return above.
        request.params["supported_biometrics"] = activity.biometricManager.typeName
    }

}
