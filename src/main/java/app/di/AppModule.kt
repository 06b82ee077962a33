/*
 * Builds the logging registry by wiring factory functions by hand: createEngine wraps a
 * LogDispatcher holding a single transport spec. That spec pairs a console transport, built from a
 * message splitter and an Android log sink, with the fixed DEBUG level. Every call builds new
 * instances, since nothing is stored between calls.
 */
package app.di

import app.logging.ConsoleLogTransport
import app.logging.ConsoleOutputChannel
import app.logging.LogTransport
import app.logging.LogcatSplitter
import app.logging2.AndroidLogSink
import app.logging2.MessageSplitter
import app.registry.Registry
import app.registry.RegistryImpl
import logging.LogDispatcher
import core.LogLevel
import logging2.LogTransportSpec

object AppModule {
    private val logLevel = LogLevel.DEBUG

    @JvmStatic
    fun createEngine(): Registry {
        return RegistryImpl(
            createPipeline()
        )
    }

    private fun createStore(): LogTransport =
        ConsoleLogTransport(
            createScheduler(),
            createStorage()
        )

    private fun createSession() =
        LogTransportSpec(
            createStore(),
            logLevel
        )

    private fun createStorage(): ConsoleOutputChannel = AndroidLogSink()

    /**
     * The default list is evaluated on each call without an argument, so each pipeline gets its
     * own new session.
     */
    private fun createPipeline(
        sessions: List<LogTransportSpec> = listOf(
            createSession()
        )
    ) =
        LogDispatcher(
            sessions
        )

    private fun createScheduler(): LogcatSplitter = MessageSplitter()
}
