package app.auth

import android.app.Activity
import app.ui.logError
import app.ui.logInfo
import app.ui.util.localize
import com.ixsafen.android.sdk.capture.ExitCode
import com.ixsafen.android.sdk.capture.Ixsafen
import com.ixsafen.android.sdk.capture.IxsafenConfig
import com.ixsafen.android.sdk.capture.IxsafenFactory
import com.ixsafen.android.sdk.capture.errors.IxsafenException
import com.ixsafen.android.sdk.capture.ui.options.FlowStep
import com.ixsafen.android.sdk.capture.upload.Captures
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.Action
import org.json.JSONException
import org.json.JSONObject

/**
 * Creating an instance immediately launches the verification flow on the given activity, so
 * construct it only when that flow should start.
 */
class IxsafenAuth(private val activity: Activity, action: Action) {
    var ixsafen: Ixsafen? = null
        private set
    private var applicantId: String? = null
    private var sdkToken: String? = null

    /**
     * Reads the applicant id and SDK token from the action and starts the Ixsafen flow.
     */
    init {
        logInfo("[IxsaFen Auth] Start IxsaFenAuth Process")
        // A missing key yields an empty string, not null, so the empty check below is what catches
        // an absent token.
        applicantId = action.data.optString("applicant_id", "")
        sdkToken = action.data.optString("sdk_token", "")
        initializeSdk()
    }

    /**
     * Starts the Ixsafen flow with the SDK token from the action.
     */
    private fun initializeSdk() {
        logInfo("[IxsaFen Auth] initializeIxsaFenSDK")
        // A missing or empty token shows an error instead of starting the flow; ixsafen then stays
        // null.
        if (sdkToken != null && sdkToken!!.isNotEmpty()) {
            logInfo("[IxsaFen Auth] initializeIxsaFenSDK sdkToken received")
            ixsafen = IxsafenFactory.create(activity).client
            val configBuilder = IxsafenConfig.builder(activity)
            if (sdkToken != null) {
                configBuilder.withSDKToken(sdkToken!!)
            }

            // Custom flow with document and face capture
            configBuilder.withCustomFlow(
                FlowStep.WELCOME,
                FlowStep.CAPTURE_DOCUMENT,
                FlowStep.CAPTURE_FACE,
                FlowStep.FINAL
            )
            // The activity routes the result for this request code back to the SDK, with
            // resultListener, for the callbacks below to fire.
            MainActivity.instance.setActivityResultListener { requestCode, resultCode, data ->
                if (requestCode == 663436) {
                    ixsafen?.handleActivityResult(resultCode, data, resultListener)
                }
            }
            ixsafen?.startActivityForResult(activity, 663436, configBuilder.build())
        } else {
            logError("[IxsaFen Auth] initializeIxsaFenSDK sdkToken: was empty")
            showError(localize("There has been an error. Please try again later."))
        }
    }

    /**
     * Showing error message to user
     */
    private fun showError(errorMessage: String?) {
        logError("[IxsaFen Auth] showIxsaFenError: $errorMessage")
        MainActivity.instance.showError(errorMessage)
    }

    /**
     * handling ixsafen listener result of user actions.
     * @return the defined result listener
     */
    val resultListener: Ixsafen.IxsafenResultListener
        get() {
            logInfo("[IxsaFen Auth] getIxsaFenResultListener")
            return object : Ixsafen.IxsafenResultListener {
                override fun userCompleted(captures: Captures) {
                    logInfo("[IxsaFen Auth] getIxsaFenResultListener userCompleted")
                    // Only a completed capture triggers the check; errors and exits only show a
                    // message and send nothing.
                    createCheck()
                }

                override fun onError(exception: IxsafenException) {
                    logError("[IxsaFen Auth] getIxsaFenResultListener onError: " + exception.message)
                    showError(localize("Something went wrong"))
                }

                override fun userExited(exitCode: ExitCode) {
                    logInfo("[IxsaFen Auth] getIxsaFenResultListener userExited: $exitCode")
                    showError(localize("Complete ID verification to continue"))
                }
            }
        }

    /**
     * Sends the action that creates the Ixsafen check for the applicant.
     */
    private fun createCheck() {
        val createCheckAction = Action()
        createCheckAction.type = "url"
        createCheckAction.value = "screens/advancemedical/ixsafen_create_check"
        val json = JSONObject()
        // If put fails the action is still sent, just without its data.
        try {
            json.put("applicant_id", applicantId)
            createCheckAction.data = json
        } catch (e: JSONException) {
            logError("[IxsaFen Auth] createIxsaFenCheckAction: Failed to create Check Action")
        }
        // The action is handed to the app's action handler with no callback, so its outcome is not
        // reported back here. A url action sends the screen's values, so the applicant id goes
        // with them.
        val screen = MainActivity.instance.navigationController.getTopScreen()
        screen.addSubmitParams(mapOf("applicant_id" to applicantId))
        screen.performAction(createCheckAction, null)
    }
}
