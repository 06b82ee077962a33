package app.compat.base

import app.compat.api.CompatImplementation

/**
 * Creates the [CompatImplementation] for the running platform; this base gives the one that works
 * on every API level, and subclasses pick newer ones where the platform allows.
 */
open class BaseCompatFactory {

    /**
     * Each call builds a new instance; subclasses override this to give newer implementations.
     */
    open fun createImplementation(): CompatImplementation = CompatImplementation()
}
