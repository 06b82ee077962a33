package app.registry

import logging.LogSink
import logging3.DefaultLogger
import logging3.Logger

/**
 * Registry over one sink: every logger it creates dispatches to [logSink].
 */
class RegistryImpl(private val logSink: LogSink) : Registry {

    /**
     * Each call returns a new logger with empty attributes. Only the sink is shared.
     */
    override fun createLogger(): Logger = DefaultLogger(emptyMap(), logSink)
}
