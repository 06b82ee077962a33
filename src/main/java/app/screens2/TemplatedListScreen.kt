/*
 * Splices a templated, paginated list of fields into a form screen at a configurable anchor field.
 * bindScreen reads the screen's "templated_list" config, which builds the item provider and the
 * page navigator, and then inserts the current page's items before the base binding runs.
 * setFields swaps in new items: it drops fields and views tagged with this list's type, finds the
 * anchor position in both the field list and the container, and inserts fields and views there.
 * Custom actions route item selection into launchData and page moves through the navigator.
 */
package app.screens2

import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.core.view.allViews
import androidx.core.view.iterator
import app.base.BaseScreen
import json.JsonDeserializer
import json.JsonDeserializerRegistry
import app.pagination.PageNavigator
import app.res.R
import app.tag.TemplatedList
import app.template.TemplatedItemProvider
import app.templates.TemplateFactory
import app.ui.AppLog
import app.ui.FormFieldUtils
import app.ui.SdkUtils
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.PaginationDirection
import com.gardafen.members.sdk.data.Screen
import form.state.StateHandler
import form.state.ViewPropertyApplier
import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
open class TemplatedListScreen : BaseScreen(), FormScreenView {

    companion object {}

    /**
     * Null until a "templated_list" value is found; its position names the anchor field and
     * whether the list goes below it.
     */
    protected var positionConfig: TemplatedList? = null
        private set

    /**
     * Pagination actions do nothing while this is null.
     */
    protected var stateProvider: PageNavigator? = null
        private set

    private val defaultId = "default"
    private val viewType = "default"

    private var listProvider: TemplatedItemProvider? = null

    override val name: String get() = defaultId

    /**
     * Doubles as the type key: fields and container views whose templated type equals it are
     * removed in setFields.
     */
    override val subtitle: String get() = viewType

    override fun bindScreen(screen: Screen?) {
        screen ?: return
        // The config must load first because insertHandlerFields reads positionConfig,
        // listProvider and stateProvider, and both steps precede super.bindScreen so it receives
        // the screen with the items already inserted.
        loadTemplatedList(screen)
        insertHandlerFields(screen)
        super.bindScreen(screen)
    }

    override fun setFields(fields: List<FormField>) {
        removeFieldsOfOtherTypes()
        removeViewsOfType()
        // Computed after the removals so the anchor index refers to the remaining fields.
        val currentIndex = findInsertIndex(screenData)
        // The end of the layout when there is no anchor view in it.
        val firstChildIndex = findInsertChildIndex(screenData) ?: container?.childCount ?: -1
        screenData.fields.addAll(currentIndex, fields)
        // The i-th new field's view goes to firstChildIndex + i; with no container no views are
        // added.
        addFieldViews(firstChildIndex, fields)
    }

    override fun handleCustomAction(action: Action?, field: FormField?) {
        when (action?.value) {
            "onTemplatedListItemSelected" -> handleTemplatedListItemSelected(field)
            "nextPaginationPage" -> paginate(PaginationDirection.FORWARD)
            "previousPaginationPage" -> paginate(PaginationDirection.BACKWARD)
            else -> super.handleCustomAction(action, field)
        }
    }

    override fun createStateHandler(): StateHandler {
        val handlerProviders = createDefaultStateHandlersProvider()

        return ViewPropertyApplier(
            propertyDefaultHandlersProvider = handlerProviders,
            getViews = ::provideViewsForFieldStateHandler
        )
    }

    @CallSuper
    protected open fun findInsertIndex(screen: Screen): Int {
        // Example: an anchor at field index 2 gives 3 with BELOW and 2 otherwise; no position or
        // an unknown anchor name appends at fields.size.
        positionConfig?.position?.let { p ->
            val idx = screen.fields.indexOfFirst { it.name == p.fieldName }
            if (idx != -1) return if (p.alignment == TemplatedList.Position.Alignment.BELOW) idx + 1 else idx
        }
        return screen.fields.size
    }

    @CallSuper
    protected open fun findInsertChildIndex(screen: Screen): Int? {
        val idx = findInsertIndex(screen)
        // When the insert index equals the field count (no anchor), there is no field to insert
        // before and the list is appended.
        val firstAnchor = screen.fields.getOrNull(idx)?.view
        // Null when that field has no view or there is no container; a view that is not a direct
        // child yields -1, which is filtered out below.
        val firstAnchorViewIdx = firstAnchor?.let { container?.indexOfChild(it) }
        return firstAnchorViewIdx?.takeIf { it >= 0 }
    }

    @CallSuper
    override fun provideViewsForFieldStateHandler(): Set<View> = HashSet<View>().apply {
        addAll(screenData.fields.flatMap { FormFieldUtils.collectViews(it) })
        addAll(fieldViews.values.flatMap { it.allViews })
    }

    /**
     * Item binder handed to the adapter in loadTemplatedList; it does nothing here and subclasses
     * can override it.
     */
    protected open fun convert (
        dataModel: JSONObject,
        itemField: JSONObject,
        index: Int,
        count: Int
    ) = Unit

    @CallSuper
    protected open fun getFieldView(field: FormField): View? = fieldViews[field.name]

    /**
     * Copies the "url_request_data" object of the selected item's
     * templated field data model into the screen's launch data.
     */
    protected open fun handleTemplatedListItemSelected(field: FormField?) = loadUrlRequestData(field)

    private fun insertHandlerFields(screen: Screen) {
        val index = findInsertIndex(screen)
        val range = stateProvider?.getPageRange()
        // Without a provider nothing is inserted.
        screen.fields?.addAll(index, listProvider?.getItems(range) ?: emptyList())
    }

    private fun loadUrlRequestData(field: FormField?) {
        field ?: return
        val value = SdkUtils.getFieldDataValue(field, "templated_field_data_model_key")
        ((if (value is JSONObject) jsonDeserializerTry<JSONObject>(value) else value) as? JSONObject)
            ?.also { json ->
                json.optJSONObject("url_request_data")?.also {
                    // Cleared only when the item carries a url_request_data object, so other
                    // selections keep the previous launch data.
                    launchData.clear()

                    // Store the selected json data
                    launchData["url_request_data"] = it
                }

            }
    }

    private fun loadTemplatedList(screen: Screen) {
        // A raw JSONObject goes through the registry; a value already a TemplatedList is used as
        // is, and anything else leaves the screen without a list.
        val value = SdkUtils.getScreenDataValue(screen, "templated_list")
        ((if (value is JSONObject) jsonDeserializerTry<TemplatedList>(value) else value) as? TemplatedList)
            ?.let { list ->
                val factory = TemplateFactory
                val provider = factory.createAdapter(
                    templatedList = list,
                    controller = this,
                    itemBinder = ::convert
                )

                positionConfig = list
                listProvider = provider
                stateProvider = factory.createBinding(
                    screen = screen,
                    templateBuilder = provider,
                    delegate = this
                )
            }
    }

    private fun paginate(direction: PaginationDirection) {
        val navigator = stateProvider ?: return
        // Scrolls only when the navigator reports a page change; post defers the scroll to the
        // view's message queue.
        if (when(direction) {
                PaginationDirection.BACKWARD -> navigator.previousPage()
                PaginationDirection.FORWARD -> navigator.nextPage()
            }) scrollView.post { scrollToTop(this) }
    }

    private fun scrollToTop(listScreen: TemplatedListScreen) {
        listScreen.scrollView.smoothScrollTo(0, 0)
    }

    private fun removeViewsOfType() {
        var removedViews = false
        container?.iterator()?.also { iterator ->
            iterator.forEachRemaining { view ->
                val viewType = view.getTag(R.id.views_templated_field_type_tag) as? String
                if (viewType == subtitle) {
                    iterator.remove()
                    removedViews = true
                }
            }
        }
    }

    private fun removeFieldsOfOtherTypes() {
        screenData?.fields?.removeAll { field ->
            val value = SdkUtils.getFieldDataValue(field, "templated_field_type")
            val fieldType = (if (value is JSONObject) jsonDeserializerTry<String>(value) else value) as? String

            fieldType == subtitle
        }
    }

    private fun addFieldView(parent: ViewGroup, index: Int, field: FormField) {
        val view = getFieldView(field)
        // This mitigates the chance of double-attaching anchored field views
        if (view == null || view.isAttachedToWindow)
            // A detached cached view is reused at the index; otherwise a new view is built through
            // addField.
            addField(parent, index, field)
        else
            parent.addView(view, index)
    }

    private fun addFieldViews(startIndex: Int, fields: List<FormField>) {
        container?.also { parent ->
            fields.forEachIndexed { i, field -> addFieldView(parent, i + startIndex, field) }
        }
    }

    // Deserializes the json with the registered deserializer for T; falls back to the json itself
    private inline fun <reified T : Any> jsonDeserializerTry(json: JSONObject): Any? {
        val registry = JsonDeserializerRegistry
        // A missing registry entry is thrown, caught by runCatching and logged, so the caller
        // still receives the original json.
        val deserializer = runCatching {
            registry.jsonDeserializableMap[T::class] as JsonDeserializer<T>?
                ?: throw IllegalStateException(
                    "No [${JsonDeserializer::class.simpleName}] found for class ${T::class}. " +
                        "It should be added manually to ${JsonDeserializerRegistry::class.qualifiedName}.jsonDeserializableMap"
                )
        }.onFailure { AppLog.logError(registry, it.message) }.getOrNull()
        return deserializer?.fromJsonOrNull(json) ?: json
    }
}
