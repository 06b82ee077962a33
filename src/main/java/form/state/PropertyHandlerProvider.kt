/*
 * Finds the handler for a property. Null means no handler applies.
 */
package form.state

import fieldaction.FieldProperty

interface PropertyHandlerProvider {
        fun findHandler(property: FieldProperty): PropertyHandler?
}
