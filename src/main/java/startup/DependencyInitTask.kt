/*
 * Runs as a startup operation that creates the main activity's controllers and helpers and stores
 * them on the activity and on SdkTracker. It passes mainLayoutContainer and rootView into
 * constructors, and those are the views that ViewBinderTask assigns. Any exception is logged and
 * turns the result into FAILED. Fields assigned before the failing step stay assigned. The
 * deep-link controller it installs reads the activity's state at each call instead of capturing
 * values once.
 */
package startup

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.widget.FrameLayout
import app.animation.DialogPresenter
import app.base.ScreenStackController
import app.operation.Operation
import app.operation.OperationStatus
import app.res.R
import app.ui.BackgroundTaskManager
import app.util.DebugLog
import app.ui.DeepLinkHandler
import app.ui.LocationHelper
import app.ui.SideMenuController
import app.ui.UnreadBadgeController
import com.gardafen.members.sdk.AuthOverlayController
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkTracker
import org.json.JSONObject
import palette.PaletteDataSourceAdapter
import palette2.PaletteRegistry

class DependencyInitTask(val mainActivity: MainActivity) : Operation() {

    override fun execute(): OperationStatus {
        try {
            SdkTracker.fieldRegistry = BackgroundTaskManager(mainActivity)
            // The casts throw if getSystemService returns null or another type, and the catch then
            // reports FAILED.
            mainActivity.notificationManager =
                mainActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mainActivity.alarmManager = mainActivity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            mainActivity.navigationController =
                ScreenStackController(mainActivity, mainActivity.mainLayoutContainer)
            mainActivity.authOverlayController = AuthOverlayController(mainActivity)
            mainActivity.menuDrawer = SideMenuController(mainActivity, mainActivity.rootView)
            mainActivity.locationHelper = LocationHelper(mainActivity)
            mainActivity.unreadBadgeController = UnreadBadgeController(mainActivity)
            // The palette registry is built from SdkTracker.screenManager as it stands when this
            // line runs.
            PaletteRegistry.init(
                PaletteDataSourceAdapter(SdkTracker.screenManager)
            )
            // requireViewById throws when dialog_container is missing, which ends the task as
            // FAILED.
            val dialog = mainActivity.requireViewById<FrameLayout>(R.id.dialog_container)
            mainActivity.dialogPresenter = DialogPresenter(
                dialog,
                mainActivity.mainLayoutContainer
            )
            mainActivity.deepLinkController = object : DeepLinkHandler.DeepLinkController {
                // Read at each call: a login changes the default screen, the first download the
                // blocked state.
                override fun isActive(): Boolean {
                    // Active means the navigation controller is enabled at the moment of the call.
                    return mainActivity.navigationController.enabled
                }

                override fun getDefaultScreenName(): String {
                    return mainActivity.getDefaultScreenName()
                }

                override fun navigateTo(
                    actionType: String,
                    actionParams: JSONObject,
                    animate: Boolean
                ) {
                    mainActivity.navigateTo(actionType, actionParams, animate)
                }

                override fun isBlocked(): Boolean {
                    return mainActivity.isBlocked()
                }
            }
            // Reached only when every assignment above has succeeded.
            return OperationStatus.SUCCESS
        } catch (e: Exception) {
            // Only the exception message is logged, not its stack trace.
            DebugLog.logError(this, "Failed to create startup dependencies, error: " + e.message)
            return OperationStatus.FAILED
        }
    }
}
