/*
 * Works through the permissions and services a screen lists under its required data, one at a
 * time. Binding loads the list into pendingRequests. The request-services button calls
 * advanceServiceRequest, which hands the head of the list to its handleRequest with this
 * controller as the handler, or completes the screen when the list is empty. The handler callbacks
 * record the active request and start a permission dialog, a Bluetooth enable prompt or a location
 * settings resolution. Each result path checks its request code and calls onGranted on success,
 * which drops the request and moves on.
 */
package app.screens2

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import app.activity.ActivityExtra
import app.activity.ActivityType
import app.base.BaseScreen
import app.permissions.PermissionListener
import tracking.PermissionType
import app.util.DebugLog
import app.ui.FormFieldUtils
import app.ui.JsonConverter
import app.ui.MediaPermissions
import app.ui.PermissionRequestHandler
import app.ui.PermissionRequestType
import app.ui.SdkUtils
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.google.android.gms.common.api.ResolvableApiException
import org.json.JSONArray

open class PermissionServiceController : BaseScreen(), PermissionRequestHandler {
    /**
     * Ordered queue of requests still to satisfy; the head is the one being worked on. Entries
     * leave only through onGranted, so a denied request stays at the head and is tried again on
     * the next button tap.
     */
    protected val pendingRequests: MutableList<PermissionRequestType> = ArrayList()
    /**
     * The request whose prompt is currently showing. The result callbacks and the Bluetooth
     * receiver read it, and onGranted resets it to null.
     */
    private var pendingRequest: PermissionRequestType? = null

    /**
     * Appends each string in the required array that equals some PermissionRequestType key.
     * Non-strings, unknown keys and a missing or non-array value add nothing. Duplicates are not
     * merged: ["x","x"] queues the same request twice, and since each grant removes one
     * occurrence, it is handled twice.
     */
    private fun loadRequiredServices() {
        val value = SdkUtils.getScreenDataValue(screenData, "required")
        val jsonArray = value as? JSONArray ?: return
        DebugLog.logInfo(this, "required: ${value}")
        JsonConverter.toList(jsonArray).forEach { entry ->
            if (entry is String) {
                val item = PermissionRequestType.values().find {
                    val key = it.getKey()
                    key == entry
                }
                if (item != null) {
                    pendingRequests.add(item)
                }
            }
        }
    }

    /**
     * Starts work on the head request only; the queue moves forward when a callback ends in
     * onGranted.
     */
    protected fun advanceServiceRequest() {
        if (pendingRequests.count() > 0) {
            val request = pendingRequests.first()
            request.handleRequest(this, activity)
        } else {
            completeScreen()
        }
    }

    /**
     * Requests the MediaPermissions set under code 56789. The activity listener routes the answer
     * to onVideoPermissionResult.
     */
    override fun onPermissionNeeded(request: PermissionRequestType) {
        DebugLog.logInfo(this, "requesting permissions: video")
        pendingRequest = request
        activity.setPermissionResultListener { requestCode, permissions, grantResults ->
            onVideoPermissionResult(this, requestCode, permissions, grantResults)
        }
        activity.requestPermissions(MediaPermissions.PERMISSIONS.toTypedArray(), 56789)
    }

    /**
     * Requests fine location under code 12345 and routes the answer to onLocationPermissionResult.
     */
    @SuppressLint("NewApi")
    override fun onPermissionRationale(request: PermissionRequestType) {
        DebugLog.logInfo(this, "requesting permission: location")
        pendingRequest = request
        activity.setPermissionResultListener { requestCode, permissions, grantResults ->
            onLocationPermissionResult(this, requestCode, permissions, grantResults)
        }
        activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 12345)
    }

    /**
     * The state receiver is registered before the enable prompt launches, so completion is picked
     * up from the ACTION_STATE_CHANGED broadcast.
     */
    override fun onServiceDisabled(request: PermissionRequestType) {
        DebugLog.logInfo(this, "requesting service: bluetooth")
        pendingRequest = request
        activity.registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1)
    }

    override fun onError(request: PermissionRequestType, e: java.lang.Exception) {
        // Any other exception returns at once, leaving pendingRequest and the queue unchanged.
        if (e !is ResolvableApiException) return

        DebugLog.logInfo(this, "requesting service: location")
        pendingRequest = request
        try {
            // The listener is set before the resolution starts, so the settings result for code
            // 357418 reaches onLocationSettingsResult.
            activity.setActivityResultListener { requestCode, resultCode, data ->
                onLocationSettingsResult(this, requestCode, resultCode, data)
            }
            e.startResolutionForResult(activity, 357418)
        } catch (sendEx: IntentSender.SendIntentException) { }
    }

    /**
     * Removes one occurrence of the request, clears the active one, then starts the next request
     * or completes the screen when none remain.
     */
    override fun onGranted(request: PermissionRequestType) {
        pendingRequests.remove(request)
        pendingRequest = null
        advanceServiceRequest()
    }

    /*
     * Broadcast Receivers
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        // Acts only while a Bluetooth request is active and the adapter reports enabled.
        // Broadcasts in which Bluetooth is not yet enabled leave the receiver registered for the
        // next one.
        override fun onReceive(context: Context, intent: Intent) {
            val extra = intent.action
            if (extra == null || extra != BluetoothAdapter.ACTION_STATE_CHANGED) return
            if (pendingRequest != PermissionRequestType.SERVICE_BLUETOOTH) return
            if (SdkUtils.isBluetoothEnabled()) {
                DebugLog.logInfo(this, "bluetooth service enabled")
                // Unregisters before granting, so a later state change cannot grant the same
                // request again.
                activity.unregisterReceiver(this)
                val request = pendingRequest ?: return
                onGranted(request)
            }
        }
    }

    /**
     * Gathers the views of the flattened field list and every screen on the navigator stack,
     * keeping those that implement PermissionListener.
     */
    protected fun getPermissionListeners() : List<PermissionListener> {
        val allFields = FormFieldUtils.flattenFields(screenData.fields).map { it.view };
        val allControllers = navigator.screenStack;
        val allGranters = allFields + allControllers;
        return allGranters.filterIsInstance<PermissionListener>();
    }

    /*
     * Overrides
     */
    override fun bindScreen(screen: Screen) {
        // loadRequiredServices and the button lookup read screenData, so they run after the base
        // binding.
        super.bindScreen(screen)
        loadRequiredServices()
        val requestServicesField = FormField.getFieldByName(screenData.fields, "requestServicesButton");
        // Nothing is requested until this button is tapped; each tap runs the current head of the
        // queue.
        requestServicesField?.setOnActionListener { onRequestServicesClicked(this, it); }
    }
    override fun onActivityEvent(activityType: ActivityType, extras: HashMap<ActivityExtra, Any?>?) {
        super.onActivityEvent(activityType, extras);
        // Marked in progress until onResume clears it, so coming back from a permission or
        // settings prompt does not lock the app.
        activity.suppressResumeCheck = true
    }
    override fun onResume() {
        super.onResume();
        activity.suppressResumeCheck = false
    }

    companion object {
        private fun onRequestServicesClicked(controller: PermissionServiceController, field: FormField) {
            controller.advanceServiceRequest();
        }
        private fun onVideoPermissionResult(controller: PermissionServiceController, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            // A result under any other code counts as a video denial for every listener.
            if (requestCode != 56789) {
                controller.getPermissionListeners().forEach { it.onPermissionDenied(PermissionType.VIDEO) }
                return
            }
            // Counts as granted only if results are present and none is denied; an empty result
            // array counts as denied.
            if (grantResults.isNotEmpty() && grantResults.none { it != PackageManager.PERMISSION_GRANTED }) {
                DebugLog.logInfo(controller, "Video permissions granted");
                controller.getPermissionListeners().forEach { it.onPermissionGranted(PermissionType.VIDEO) }
                (controller.pendingRequest)?.apply {
                    controller.onGranted(this);
                }
                return
            }
            controller.getPermissionListeners().forEach { it.onPermissionDenied(PermissionType.VIDEO) }
        }
        private fun onLocationPermissionResult(controller: PermissionServiceController, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            // An empty result array, as from a cancelled dialog, counts as denied.
            if ((requestCode != 12345) || (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED)) {
                controller.getPermissionListeners().forEach { it.onPermissionDenied(PermissionType.LOCATION) }
                return
            }
            DebugLog.logInfo(controller, "location permission granted");
            controller.getPermissionListeners().forEach { it.onPermissionGranted(PermissionType.LOCATION) }
            (controller.pendingRequest)?.apply {
                controller.onGranted(this)
            }
        }
        private fun onLocationSettingsResult(controller: PermissionServiceController, requestCode: Int, resultCode: Int, data: Intent?) {
            // Acts only on an OK result for the settings code while the active request is location
            // service. Otherwise the request stays queued and unchanged.
            if ((requestCode != 357418) || (resultCode != Activity.RESULT_OK) || (controller.pendingRequest !== PermissionRequestType.SERVICE_LOCATION)) return
            DebugLog.logInfo(controller, "location services enabled");
            (controller.pendingRequest)?.apply {
                controller.onGranted(this)
            }
        }
    }
}
