package com.gardafen.members.sdk

import app.signaling.ProviderTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import logging3.Logger
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.devserver.ApiServer
import session3.MultipartCallFactory
import telehealth.comm.PatientJoinData

/**
 * The waiting room's rules: ProviderTracker reports the provider's arrival only when a ping says
 * the session is ready; an unknown token and the global timeout end the wait as failures.
 */
@RunWith(RobolectricTestRunner::class)
class VideoVisitRulesTest {

    private object QuietLogger : Logger {
        override fun withAttributes(extraAttributes: Map<String, String>): Logger = this
        override fun debug(format: String, vararg args: Any?) {}
        override fun error(format: String, vararg args: Any?) {}
        override fun info(format: String, vararg args: Any?) {}
        override fun trace(format: String, vararg args: Any?) {}
        override fun warn(format: String, vararg args: Any?) {}
    }

    private val server = ApiServer().also { it.start(0) }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun waitForProvider(token: String, globalTimeout: Long): Result<Unit> {
        val data = PatientJoinData("conf-4711", 1, token, 20_000, globalTimeout) {}
        val tracker = ProviderTracker(MultipartCallFactory(), server.baseUrl() + "/video/waiting_handshake",
            data, { false }, QuietLogger, Dispatchers.IO)
        return runBlocking { tracker.start() }.also { tracker.stop() }
    }

    @Test
    fun providerArrivesOnlyWhenAPingSaysReady() {
        assertFalse("the global timeout", waitForProvider("att-4711", 1).isSuccess)
        assertTrue(waitForProvider("att-4711", 60_000).isSuccess)
        assertFalse("an unknown token", waitForProvider("nobody", 60_000).isSuccess)
    }
}
