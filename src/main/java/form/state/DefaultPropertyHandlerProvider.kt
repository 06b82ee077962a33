/*
 * Maps a FieldProperty to the PropertyHandler that applies it to a view, by comparing types.
 * createDefault builds the standard list of fourteen handlers. findHandler scans that list and
 * returns the first handler whose type equals the property's type, or null when none matches.
 */
package form.state

import app.viewactions.AccessibilityVisibilityHandler
import app.viewactions.ClearInputHandler
import app.viewactions.EnabledHandler
import app.viewactions.ErrorStatusHandler
import app.viewactions.FocusAccessibilityHandler
import app.viewactions.ResetActionEventStatesHandler
import app.viewactions.ResetLayoutHandler
import app.viewactions.TextColorHandler
import app.viewactions.TextHandler
import app.viewactions.UpdateAccessibilityHandler
import app.viewactions.UpdateActionEventStatesHandler
import app.viewactions.UpdateActionHandler
import app.viewactions.UpdateLayoutHandler
import app.viewactions.VisibilityHandler
import fieldaction.FieldProperty

class DefaultPropertyHandlerProvider(private val handlers: List<PropertyHandler>) : PropertyHandlerProvider {
        companion object {
                fun createDefault(): PropertyHandlerProvider {
                        // The order of this list matters only if two handlers share a type,
                        // because lookup returns the first match.
                        val handlers = buildList {
                                add(EnabledHandler())
                                add(VisibilityHandler())
                                add(TextHandler())
                                add(TextColorHandler())
                                add(AccessibilityVisibilityHandler())
                                add(FocusAccessibilityHandler())
                                add(ErrorStatusHandler())
                                add(UpdateAccessibilityHandler())
                                add(UpdateActionHandler())
                                add(UpdateActionEventStatesHandler())
                                add(ResetActionEventStatesHandler())
                                add(UpdateLayoutHandler())
                                add(ResetLayoutHandler())
                                add(ClearInputHandler())
                        }
                        return DefaultPropertyHandlerProvider(handlers)
                }
        }

        override fun findHandler(property: FieldProperty): PropertyHandler? {
                // The scan is linear. Handler types are nullable, and == treats two nulls as
                // equal.
                return handlers.find { it.type == property.type }
        }
}
