/*
 * Bundles three downloads into one GroupOperation on the IO dispatcher: a settings fetch, an
 * initial-screens fetch and a logged-in-screens fetch. Each child gets a listener that passes its
 * data to one of the two listeners given to the constructor. Settings JSON goes to the settings
 * listener, and screen responses go to the background task listener. A child that skips itself or
 * fails returns null data, so its listener passes nothing on.
 */
package app.torrimex

import app.operation.GroupOperation
import app.operation.Operation
import app.operation.ResultOperation.OperationResult
import app.operation.ResultOperation.ResultListener
import app.ui.BackgroundTaskManager.BackgroundTaskListener
import app.ui.BackgroundTaskManager.SettingsTaskListener
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.api.ApiResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

internal class BackgroundDownloadTask(
    private val mainActivity: MainActivity,
    private val backgroundTaskListener: BackgroundTaskListener,
    private val settingsTaskListener: SettingsTaskListener
) : GroupOperation() {

    override val scope: CoroutineDispatcher = Dispatchers.IO
    override val isRequiresScope = true

    override fun createOperations(): List<Operation> {
        val settings = SettingsTask().apply {
            addListener(object : ResultListener<JSONObject> {
                override fun onResult(result: OperationResult<JSONObject>) {
                    result.data?.let { settingsTaskListener.onSettingsLoaded(it) }
                }
            })
        }

        // Conditional: initial screens download (skips itself if inside throttle window)
        val initialScreens = InitialScreensTask(mainActivity).apply {
            addListener(object : ResultListener<ApiResponse> {
                override fun onResult(result: OperationResult<ApiResponse>) {
                    result.data?.let { backgroundTaskListener.onTaskComplete(it) }
                }
            })
        }

        // Conditional: logged-in download (skips itself if not applicable)
        val loggedInScreens = LoggedInScreensTask(mainActivity).apply {
            addListener(object : ResultListener<ApiResponse> {
                override fun onResult(result: OperationResult<ApiResponse>) {
                    result.data?.let { backgroundTaskListener.onTaskComplete(it) }
                }
            })
        }

        // The list puts settings first and initial screens before logged-in screens. Both screen
        // tasks share DownloadThrottle, so if the initial download records a run before the
        // logged-in task checks, the logged-in task sees less than 30 seconds elapsed and skips.
        return listOf(settings, initialScreens, loggedInScreens)
    }
}
