/*
 * Applies FieldStates to a set of views. handleStates drops empty states and fetches the views
 * from getViews once per call. For each state it keeps the views that carry one of its tags, then
 * sends the state's properties through handlers from the provider. For a PropertyAware view, any
 * property the view reports as matching is skipped, and only the rest reach the default handlers.
 * applyDefaultProperties is open, so a subclass can replace how the remaining properties are
 * applied.
 */
package form.state

import android.view.View
import app.util.DebugLog
import app.ui.ErrorDisplayable
import app.ui.util.hasAnyTag
import app.ui.util.isFlagged
import fieldaction.FieldProperty
import fieldaction.FieldState

// Handles applying properties to views
open class ViewPropertyApplier(
        private val getViews: () -> Set<View>,
        private val propertyDefaultHandlersProvider: PropertyHandlerProvider
): StateHandler {

        /**
         * This constructor takes the same two arguments in reverse order, so getViews can be
         * passed as a trailing lambda.
         */
        constructor(
                provider: PropertyHandlerProvider,
                getViews: () -> Set<View>) : this(getViews, provider)

        private fun applyPropertiesToViews(views: Set<View>, state: FieldState)  {
                // This repeats the emptiness check from handleStates, so the method also holds up
                // when called on its own.
                if (!state.isNotEmpty) return
                DebugLog.logDebug(this, "Filtering views by Property aware Tag.")
                val filteredViews = views
                        .filter {
                                // A view must carry one of the state's tags. An error-displayable
                                // view is skipped only when the state asks for it and the view is
                                // flagged and not in error.
                                it.hasAnyTag(state.tags) &&
                                        (it !is ErrorDisplayable || state.skipIfNotErrorStatus.not() || it.isFlagged().not() || it.isValid().not())
                        }
                // onEach is used only for its side effects, and its result is discarded.
                filteredViews.onEach { view ->
                        when (view) {
                                is PropertyAware -> {
                                        DebugLog.logDebug(this, "Applying properties to IFieldPropertyAware view.")
                                        state
                                                .properties
                                                .filter { property -> (view as PropertyAware).matchesProperty(property).not() }
                                                .let { applyDefaultProperties(view, it) }
                                }
                                else -> {
                                        state.properties.let { applyDefaultProperties(view, it) }
                                }
                        }
                }
        }

        /**
         * An empty list does nothing. Otherwise each property is looked up on its own, and a
         * missing handler logs a warning without stopping the rest.
         */
        protected open fun applyDefaultProperties(view: View, properties: List<FieldProperty>) {
                if (properties.isNotEmpty()) {
                        DebugLog.logDebug(this, "Applying properties with default handlers.")
                        properties.onEach { property ->
                                propertyDefaultHandlersProvider.findHandler(property)
                                        ?.applyProperty(view, property.value, property.data)
                                        ?: DebugLog.logWarning(this, "Unable to find handler for property")
                        }
                }
        }

        override fun handleStates(states: List<FieldState>) {
                DebugLog.logDebug(this, "Filtering non empty states. States list size ${states.size}.")
                val fieldStates = states.filter { it.isNotEmpty }
                if (fieldStates.isEmpty()) return
                // Views are fetched only after empty states are ruled out, and the same snapshot
                // serves every state in this call.
                val views = getViews()
                DebugLog.logDebug(this, "Handling states. States list size: ${states.size}, views list size: ${views.size}.")
                // States are applied in list order, so a later state's property reaches the same
                // view after an earlier one.
                fieldStates.onEach {
                        applyPropertiesToViews(views, it)
                }
        }
}
