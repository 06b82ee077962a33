/*
 * Runs as a startup operation that looks up the activity's root, main container, navigation bar
 * and title views and stores them on the activity. It also shares the main container through
 * SdkTracker.rootView. The title view gets a click handler and a layout listener that calls
 * updateTitleLayout whenever the listener fires. Any exception, such as a failed cast of a found
 * view, is logged and yields FAILED.
 */
package startup

import android.view.View
import app.operation.Operation
import app.operation.OperationStatus
import app.res.R
import app.util.DebugLog
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.SdkTracker

class ViewBinderTask(private val mainActivity: MainActivity) : Operation() {

    override fun execute(): OperationStatus {
        try {
            mainActivity.rootView =
                mainActivity.findViewById(R.id.root_view)
            mainActivity.mainLayoutContainer =
                mainActivity.findViewById(R.id.main_layout_container)
            // The video visit shows the app's screens through it while a modal is open in a call.
            SdkTracker.rootView = mainActivity.mainLayoutContainer
            mainActivity.navBar =
                mainActivity.findViewById(R.id.nav_bar)
            mainActivity.titleView =
                mainActivity.findViewById(R.id.title_view)
            mainActivity.titleView.setOnClickListener {
                mainActivity.onNavigationClicked()
            }
            // All bounds arguments are ignored, and only updateTitleLayout is called.
            mainActivity.titleView.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        mainActivity.updateTitleLayout()
                    }
                }
            )
            // In debug mode, the title view gets the title string as its content description.
            if (SdkTracker.debugMode) {
                mainActivity.titleView.contentDescription =
                    mainActivity.getString(R.string.title)
            }
            // Returned only after all views are stored and both listeners are attached.
            return OperationStatus.SUCCESS
        } catch (e: Exception) {
            DebugLog.logError(this, "Failed to load initial views, error: " + e.message)
            return OperationStatus.FAILED
        }
    }
}
