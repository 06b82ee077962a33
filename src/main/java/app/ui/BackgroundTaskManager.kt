/*
 * Starts the full background download, tracks one coarse status for it and passes each status
 * change to an optional listener. startBackgroundDownload checks the network first, sets
 * IN_PROGRESS, and turns the download task's final operation status into READY or ERROR before
 * running the task in a coroutine. startMemberDownload runs a separate task that sends its
 * response to the caller's listener and leaves the status alone. setStatusListener does not replay
 * the current status, so a listener set after a change misses that change.
 */
package app.ui

import app.operation.ResultOperation.OperationResult
import app.operation.ResultOperation.ResultListener
import app.torrimex.BackgroundDownloadTask
import app.torrimex.LoggedInScreensTask
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.api.ApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.operation.Operation
import app.operation.OperationStatus
import org.json.JSONObject
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit

/**
 * Runs the background download tasks and reports their overall status.
 */
class BackgroundTaskManager(
    private val mainActivity: MainActivity
) {

    /**
     * Only one listener is held; setting another replaces it and passing null clears it.
     */
    private var statusListener: StatusListener? = null
    /**
     * Stays NOT_READY until startBackgroundDownload is first called.
     */
    private var status = Status.NOT_READY

    companion object {
        /**
         * Exposed to Java as a plain static field rather than through a getter and setter.
         */
        @JvmField
        var backgroundEnabled = false
    }

    interface SettingsTaskListener {
        fun onSettingsLoaded(settings: JSONObject)
    }

    interface BackgroundTaskListener {
        fun onTaskComplete(response: ApiResponse)
    }

    enum class Status {
        NOT_READY,
        IN_PROGRESS,
        READY,
        NO_CONNECTION,
        ERROR
    }

    interface StatusListener {
        fun onStatusChanged(status: Status)
    }

    /**
     * Starts the background download operations.
     *
     * @param backgroundTaskListener the listener that gets called when a background download operation completes.
     * @param settingsTaskListener a listener that receives the downloaded settings.
     */
    fun startBackgroundDownload(
        backgroundTaskListener: BackgroundTaskListener,
        settingsTaskListener: SettingsTaskListener
    ) {
        // Without a network the task is never created, so the status goes straight to
        // NO_CONNECTION and never passes through IN_PROGRESS.
        if (!AppUtils.isNetworkConnected(mainActivity)) {
            setStatus(Status.NO_CONNECTION)
            return
        }

        setStatus(Status.IN_PROGRESS)

        val backgroundDownloadTask =
            BackgroundDownloadTask(mainActivity, backgroundTaskListener, settingsTaskListener)
        // Only SUCCESS, FAILED and CANCELLED change the status, and a cancelled run counts as
        // ERROR; any other operation status leaves it at IN_PROGRESS.
        backgroundDownloadTask.addListener(object : Operation.StatusListener {
            override fun onStatusChanged(operationStatus: OperationStatus) {
                when (operationStatus) {
                    OperationStatus.SUCCESS -> setStatus(Status.READY)
                    OperationStatus.FAILED,
                    OperationStatus.CANCELLED -> setStatus(Status.ERROR)
                    else -> { }
                }
            }
        })

        // With no dispatcher given, GlobalScope uses Dispatchers.Default, and the job is not tied
        // to the activity's lifecycle. The log turns the elapsed milliseconds into seconds: 1500
        // ms prints 1.5s.
        GlobalScope.launch {
            val start = System.currentTimeMillis()
            backgroundDownloadTask.runAsync()
            AppLog.debug(
                this,
                "All background download operations took ${(System.currentTimeMillis() - start).milliseconds.toDouble(DurationUnit.SECONDS)}s"
            )
        }
    }

    /**
     * Downloads the member's own screens at once (after a login), without the settings and the
     * public screens; the listener gets them. The status stays as it is.
     */
    fun startMemberDownload(backgroundTaskListener: BackgroundTaskListener) {
        val task = LoggedInScreensTask(mainActivity).apply {
            addListener(object : ResultListener<ApiResponse> {
                override fun onResult(result: OperationResult<ApiResponse>) {
                    // Only a result that carries data reaches the listener, so a result with null
                    // data is dropped without a call.
                    result.data?.let { backgroundTaskListener.onTaskComplete(it) }
                }
            })
        }
        GlobalScope.launch(Dispatchers.IO) { task.runAsync() }
    }

    /**
     * Notifies the listener on the calling thread, even when the status has not changed.
     */
    fun setStatus(status: Status) {
        this.status = status
        statusListener?.onStatusChanged(status)
    }

    fun setStatusListener(statusListener: StatusListener?) {
        this.statusListener = statusListener
    }
}
