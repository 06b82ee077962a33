package app.registry

import logging3.Logger

/**
 * Gives out the loggers of one logging graph.
 */
interface Registry {
    /**
     * A new logger, with no attributes yet, whose events go to this registry's sink.
     */
    fun createLogger(): Logger
}
