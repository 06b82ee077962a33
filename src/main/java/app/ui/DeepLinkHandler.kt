/*
 * Acts on a deep link stored as a JSON string in SdkConfig. A DeepLinkController decides whether
 * to navigate now. If a call does not navigate, the link stays stored for a later call. If it
 * does, the link is cleared first. When screenName is null, navigation needs a signed-in user and
 * a controller that is neither active nor blocked.
 */
package app.ui

import app.util.StringUtils
import com.gardafen.members.sdk.SdkConfig
import com.gardafen.members.sdk.SdkTracker
import org.json.JSONObject

public object DeepLinkHandler {

    public interface DeepLinkController {
        public fun isActive(): Boolean
        public fun getDefaultScreenName(): String
        public fun navigateTo(actionType: String, params: JSONObject, isFromRedirect: Boolean)
        public fun isBlocked(): Boolean
    }

    @JvmStatic
    public fun handleDeepLink(deepLinkController: DeepLinkController, screenName: String?) {
        // Returns at once when nothing is stored. The stored text must parse as a JSON object,
        // because the JSONObject constructor throws otherwise.
        val deepLinkUrl = SdkConfig.Companion.getInstance().getPendingDeepLink() ?: return
        val params = JSONObject(deepLinkUrl)
        val deepLinkMobileUrl = params.optString("mobile_url")

        // False when the mobile URL contains any of the excluded screen paths. Such links skip the
        // screen checks below.
        val validDeepLinkTarget = shouldHandleUrl(deepLinkMobileUrl)

        // Links to the excluded screens are opened at once; others wait for a matching, unblocked screen
        val shouldNavigate = !validDeepLinkTarget || (if (screenName != null) {
            // A blank or missing launch screen name falls back to the controller's default screen.
            // Navigation happens only when that name equals the given screenName and the
            // controller is not blocked.
            val deepLinkScreenName =
                params.optString("mobile_launch_screen_name").takeIf { StringUtils.isBlank(it).not() }
                    ?: deepLinkController.getDefaultScreenName()
            deepLinkScreenName == screenName && !deepLinkController.isBlocked()
        } else SdkTracker.currentUser != null && !deepLinkController.isActive() && !deepLinkController.isBlocked())

        if (shouldNavigate) {
            // Clearing before navigateTo means a handleDeepLink call made during or after
            // navigation finds nothing stored, so the link is used once.
            clearDeepLink()

            val actionType = params.optString("action_type")
            // isFromRedirect is always false on this path.
            deepLinkController.navigateTo(actionType, params, false)
        }
    }

    @JvmStatic
    public fun setPendingUrl(url: String?) {
        SdkConfig.Companion.getInstance().setPendingDeepLink(url)
    }

    @JvmStatic
    public fun clearDeepLink() {
        setPendingUrl(null)
    }

    /**
     * True only when the URL contains none of the listed screen paths.
     */
    private fun shouldHandleUrl(deepLinkMobileUrl: String): Boolean {
        return !StringUtils.contains(deepLinkMobileUrl, "screens/authentication/forgot_password_token") &&
                !StringUtils.contains(deepLinkMobileUrl, "screens/welcomePage") &&
                !StringUtils.contains(deepLinkMobileUrl, "screens/one_click_video") &&
                !StringUtils.contains(deepLinkMobileUrl, "screens/retail_registration/type_selection") &&
                !StringUtils.contains(deepLinkMobileUrl, "screens/refer_a_coworker") &&
                !StringUtils.contains(deepLinkMobileUrl, "screens/accolade_oauth") &&
                !StringUtils.contains(deepLinkMobileUrl, "screens/welcome_page") &&
                !StringUtils.contains(deepLinkMobileUrl, "screens/verify_identity")
    }

}
