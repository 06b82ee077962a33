package form.state

import fieldaction.FieldProperty

// Interface for views that can handle custom properties
interface PropertyAware {
        /**
         * True when the view handles this property itself, so default handlers skip it.
         */
        fun matchesProperty(property: FieldProperty): Boolean
    }
