/*
 * Builds the item provider and optional page navigator for a templated-list form screen.
 * createAdapter wraps the list with the screen view's name and subtitle; createBinding reads the
 * screen's "pagination" data, resolves it to a TemplatedListPagination, and only when that
 * succeeds pairs it with a PaginationControl inside a Paginator.
 */
package app.templates

import json.JsonDeserializer
import json.JsonDeserializerRegistry
import app.pagination.PageNavigator
import app.pagination.PaginationControl
import app.pagination.Paginator
import app.screens2.FormScreenView
import app.tag.TemplatedList
import app.tag.TemplatedListPagination
import app.template.TemplatedItemProvider
import app.template.TemplatedListItemProvider
import app.util.DebugLog
import app.ui.SdkUtils
import com.gardafen.members.sdk.data.Screen
import org.json.JSONObject

object TemplateFactory {
    fun createAdapter(
        templatedList: TemplatedList,
        controller: FormScreenView,
        itemBinder: ((JSONObject, JSONObject, Int, Int) -> Unit)?
    ): TemplatedItemProvider =
        TemplatedListItemProvider(
            templatedList,
            controller.name,
            controller.subtitle,
            itemBinder
        )

    fun createBinding(
        screen: Screen,
        templateBuilder: TemplatedItemProvider,
        delegate: FormScreenView
    ): PageNavigator? {
        // Unresolvable or absent pagination means the screen gets no navigator, so callers receive
        // null.
        val pagination = resolvePagination(screen) ?: return null

        val pageBindingModel = newBindingModel(screen, pagination)
        return Paginator(templateBuilder, pagination, pageBindingModel, delegate)
    }

    private fun resolvePagination(screen: Screen): TemplatedListPagination? {
        // The pagination data is either a JSON object or an already deserialized pagination.
        return when (val data = SdkUtils.getScreenDataValue(screen, "pagination")) {
            is JSONObject -> {
                // A missing deserializer is logged and becomes null, so the direct cast fallback
                // below still runs instead of the error propagating.
                runCatching {
                    JsonDeserializerRegistry.jsonDeserializableMap[TemplatedListPagination::class]
                        ?: error(
                            "No [${JsonDeserializer::class.simpleName}] found for class ${TemplatedListPagination::class}. " +
                                    "It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
                        )
                }.onFailure {
                    DebugLog.logError(JsonDeserializerRegistry, it.message)
                }.getOrNull()
                    ?.fromJsonOrNull(data) as? TemplatedListPagination
                    ?: data as? TemplatedListPagination
            }
            else -> (data as? TemplatedListPagination)
        }
    }

    /**
     * Each call creates a fresh PaginationControl, so separate bindings share no pagination state.
     */
    private fun newBindingModel(
        screen: Screen,
        pagination: TemplatedListPagination
    ) = PaginationControl(screen, pagination)
}
