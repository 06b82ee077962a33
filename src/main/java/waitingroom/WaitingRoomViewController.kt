/*
 * Runs the patient's waiting room. Binding a screen reads its waiting-room data and asks for video
 * permission, and a video grant starts a connector that runs the session ready action.
 * cancelConnector tears down the connector, the deferred permission action and launched coroutines
 * together, on pause, stop, destroy, removal and a confirmed leave. A new connector starts only
 * while config is still set and none is running.
 */
package waitingroom

import app.flow.FlowController
import app.screens2.PermissionServiceController
import app.util.DebugLog
import app.ui.MediaPermissions
import app.ui.PermissionRequestType
import app.ui.SdkUtils.hasAllPermissions
import app.ui.util.localize
import app.ui.util.toJson
import app.waitingroom.WaitingRoomData
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.ClickActionListener
import json.JsonDeserializer
import json.JsonDeserializerRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.permissions.PermissionListener
import tracking.PermissionType
import app.activity.ActivityExtra
import app.activity.ActivityType
import comm.RtcClientFactory
import telehealth.comm.CommClientConfig
import telehealth.comm.PatientJoinData
import java.util.concurrent.TimeUnit

/**
 * Shows the waiting room to the patient.
 * The connector started here runs the session ready action once the session is ready.
 */
class WaitingRoomViewController : PermissionServiceController(), PermissionListener {
    /**
     * Non-null only from a successful start until cancelConnector; onPermissionGranted checks it,
     * so only one connector runs at a time.
     */
    private var connector: FlowController? = null
    /**
     * Set by bindScreen and cleared once the session is ready; while null, a later video grant
     * starts no connector.
     */
    private var config: WaitingRoomData? = null

    /**
     * Set when video is denied, and run on each resume and activity event until cancelConnector
     * clears it.
     */
    private var permissionGrantedAction: (() -> Unit)? = null
    /**
     * Work launched here runs on the main thread; cancelConnector cancels its children but leaves
     * the scope usable for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    companion object {}

    private fun onLeaveConfirmed(field: FormField) {
        activity.dismissDialog()
        activity.setLoading(true)
        activity.loader.setVisible(
            true,
            false,
            null
        )
        // The waiting room is left: its connector stops and the screen under it comes back.
        cancelConnector()
        navigator.popScreen(true, false, null)
    }

    /**
     * Notify the listeners that the Video permission has been granted.
     */
    private fun notifyVideoPermissionGranted() {
        // Listeners hear of a video grant only when every permission in
        // MediaPermissions.PERMISSIONS is held.
        if (hasAllPermissions(activity, MediaPermissions.PERMISSIONS)) {
            getPermissionListeners().forEach {
                it.onPermissionGranted(
                    permissionType = PermissionType.VIDEO
                )
            }
        }
    }

    override fun canNavigateBack() = true

    // Granted permissions don't end the waiting room: its connector goes on to the session ready action.
    override fun completeScreen() {}

    override fun onBackPressed(): Boolean {
        val message = localize("Are you sure you want to leave?")
        val cancel = activity.getString(android.R.string.cancel)
        val ok = FormField().also {
            it.title = activity.getString(android.R.string.ok)
            it.color = "green"
            it.clickActionListener = ClickActionListener(::onLeaveConfirmed)
        }
        activity.showDialog(message, null, null, cancel, listOf(ok), false, null)
        // Returning true (back handled) keeps the screen; it is left only through the confirm action.
        return true
    }

    /**
     * The listener is cleared before abort, so the session ready action is no longer wired to the
     * connector being stopped. With no connector, only the deferred action and coroutines are
     * cleared.
     */
    private fun cancelConnector() {
        connector?.setListener(null)
        connector?.let { activity.lifecycle.removeObserver(it) }
        connector?.abort()
        connector = null

        permissionGrantedAction = null
        scope.coroutineContext.cancelChildren()
    }

    override fun onActivityEvent(
        activityType: ActivityType,
        data: java.util.HashMap<ActivityExtra, Any?>?
    ) {
        super.onActivityEvent(activityType, data)

        // An activity event can follow a permission result, so permissions are checked again and
        // the deferred action is replayed.
        notifyVideoPermissionGranted()
        permissionGrantedAction?.invoke()
    }

    /**
     * Only a video denial has an effect: the error shows 500 ms after the action next runs, unless
     * cancelConnector cancels the coroutine first.
     */
    override fun onPermissionDenied(permissionType: PermissionType): Unit = when (permissionType) {
        PermissionType.VIDEO -> {
            permissionGrantedAction = {
                scope.launch {
                    delay(500)
                    activity.loader.setVisible(true, false, null)
                    activity.showError(
                        localize("Required permission denied")
                    )
                }
            }
        }
        else -> {}
    }

    override fun onPermissionGranted(permissionType: PermissionType) {
        when (permissionType) {
            // No start when a connector is already running, or when config was never set or has
            // been cleared.
            PermissionType.VIDEO -> if (connector == null) config?.let(::initConnector)
            else -> {}
        }
    }

    override fun bindScreen(screen: Screen) {
        super.bindScreen(screen)
        // If the screen yields no JSON or the JSON does not deserialize, config stays as it was
        // and no permission is requested.
        val json = screen?.toJson() ?: return
        @Suppress("UNCHECKED_CAST")
        config = JsonDeserializerRegistry.get<JsonDeserializer<WaitingRoomData>>(WaitingRoomData::class)
            ?.fromJsonOrNull(json) ?: return
        // Queues the video permission request; a video grant that reaches onPermissionGranted
        // starts the connector.
        pendingRequests.add(PermissionRequestType.PERMISSIONS_VIDEO)
        advanceServiceRequest()
    }

    override fun onResume() {
        super.onResume()
        notifyVideoPermissionGranted()
        permissionGrantedAction?.invoke()
    }

    override fun onPause() {
        super.onPause()
        cancelConnector()
    }

    override fun onStop() {
        super.onStop()
        cancelConnector()
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelConnector()
    }

    override fun onRemoved() {
        super.onRemoved()
        cancelConnector()
        // The overlay shown while leaving goes with the screen.
        activity.loader.hide()
    }

    /**
     * Returns null without connecting when the attendee token or waiting handshake URL is empty. A
     * failed join is only logged, so connector stays null and a later video grant can retry while
     * config is set.
     */
    private fun initConnector(config: WaitingRoomData): Result<FlowController>? = with(config) {
        if (attendeeToken.isEmpty() || waitingHandshakeUrl.isEmpty()) return null

        // A missing or zero timeout takes the default: background 20 s becomes 20000 ms below, and
        // global 3600 s becomes 3600000 ms.
        val backgroundTimeout = backgroundTimeout
                ?.takeIf { it.toLong() != 0L }
                ?.toLong()
                ?: 20
        val globalTimeout = globalTimeout
                ?.takeIf { it.toLong() != 0L }
                ?.toLong()
                ?: 3600
        // onPollingShutdownAction runs only the first timeout action, and does nothing when the
        // list is null or empty.
        val patientJoinData = PatientJoinData(
                conferenceId = conferenceId,
                attendeeId = attendeeId,
                attendeeToken = attendeeToken,
                shutdownTimeout = TimeUnit.SECONDS.toMillis(backgroundTimeout),
                globalTimeout = TimeUnit.SECONDS.toMillis(globalTimeout),
                onPollingShutdownAction = { timeoutActions?.takeIf { it.isNotEmpty() }?.let { performAction(it.first(), null) } }
        )

        val factory = RtcClientFactory.create(
            context = activity,
            commClientConfig = CommClientConfig(
                waitingHandshakeUrl = waitingHandshakeUrl,
                heartbeatHandshakeUrl = heartbeatHandshakeUrl,
            )
        )
        val client = factory.connections
        client.startPatientJoin(patientJoinData = patientJoinData).onSuccess {
            connector = it

            activity.lifecycle.addObserver(it)
            // Without a sessionReadyAction no listener is set, so the connector never clears
            // config.
            sessionReadyAction?.let { action ->
                it.setListener {
                    // The wait is over: coming back from the background starts no second one.
                    this@WaitingRoomViewController.config = null
                    performAction(action, null)
                }
            }
            it.start()
        }.onFailure {
            DebugLog.logError(this@WaitingRoomViewController, "initConnector error: ${it.message}")
        }
    }
}
