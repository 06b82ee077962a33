package app.ui.util

import app.ui.collectFields
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Screen
import org.json.JSONObject

/**
 * Finds the elements of a screen model (its fields and its data source) and tells what kind of
 * screen it is.
 */
object ElementFactory {

    /**
     * The first field named [name] among the screen's body, footer and hidden fields, in that
     * order; with [searchNested] the container fields of their field layouts are searched too.
     * Null when the screen has no such field.
     */
    @JvmStatic
    fun findElement(screen: Screen?, name: String?, searchNested: Boolean): FormField? {
        if (screen == null || name == null) return null
        val lists = listOf(screen.fields, screen.footerFields, screen.hiddenFields)
        for (fields in lists) {
            for (field in fields ?: continue) {
                val candidates = if (searchNested) field.collectFields() else listOf(field)
                candidates.firstOrNull { it.name == name }?.let { return it }
            }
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
     * A screen that leads nowhere further: it has no action of its own and no child screens, so
     * completing it just takes it off the stack.
     */
    @JvmStatic
    fun isTerminalScreen(screen: Screen?): Boolean {
        if (screen == null) return true
        return screen.action == null && screen.childScreens.isNullOrEmpty()
    }
}
