package app.ui.util

import app.ui.collectFields
import app.util.DebugLog
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import org.json.JSONObject

/**
 * Finds the elements of a screen model (its fields and its data source) and tells what kind of
 * screen it is.
 */
object ElementFactory {

    /**
     * The first field named [name] of the screen: its body, footer and hidden fields in that
     * order, each followed by the container fields of its field layouts. Null when the screen has
     * no such field; with [logIfMissing] a missing one is logged.
     */
    @JvmStatic
    fun findElement(screen: Screen?, name: String?, logIfMissing: Boolean): FormField? {
        if (screen == null || name == null) return null
        val lists = listOf(screen.fields, screen.footerFields, screen.hiddenFields)
        for (fields in lists) {
            for (field in fields ?: continue) {
                field.collectFields().firstOrNull { it.name == name }?.let { return it }
            }
        }
        if (logIfMissing) {
            DebugLog.logWarning(this, "no element $name on screen ${screen.name}")
        }
        return null
    }

    /**
     * The data the screen was sent with (its "data", kept under [Screen.SCREEN_DATA_KEY]); null
     * when it has none or it is not a JSON object.
     */
    @JvmStatic
    fun getRootSource(screen: Screen?): JSONObject? =
        screen?.data?.get(Screen.SCREEN_DATA_KEY) as? JSONObject

    /**
     * A screen whose content changes after it is loaded: it refreshes itself, or it has a data
     * source that later loads of the screen merge into. Such a screen is copied before it is held.
     */
    @JvmStatic
    fun isVolatile(screen: Screen?): Boolean {
        if (screen == null) return false
        return screen.params.contains(Screen.TDScreenOptionAutoRefresh) ||
                screen.params.contains(Screen.TDScreenOptionPullToRefresh) ||
                screen.data.containsKey(Screen.SCREEN_DATA_KEY)
    }

    /**
     * A screen that is the last step of its flow: it has no action of its own that leads on, so
     * completing it just takes it off the stack. False for no screen.
     */
    @JvmStatic
    fun isTerminalScreen(screen: Screen?): Boolean = screen != null && screen.action == null
}
