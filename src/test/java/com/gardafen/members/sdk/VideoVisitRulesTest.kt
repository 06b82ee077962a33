/*
 * Drives the video visit's waiting room and room screens on a started Device, and runs
 * ProviderTracker's wait against a local ApiServer. The screen tests go through loggedIn, which
 * starts a Device, types into the first and second inputs, taps Log In, runs the test body and
 * always stops the device afterwards. The tracker test goes through waitForProvider, which builds
 * a new ProviderTracker for each call against this test's server and blocks until start returns a
 * Result.
 */
package com.gardafen.members.sdk

import android.Manifest
import android.view.View
import app.res.R
import app.signaling.ProviderTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import logging3.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.devserver.ApiServer
import session3.MultipartCallFactory
import start.Device
import telehealth.comm.PatientJoinData

/**
 * The video visit's rules: back on the waiting room asks before leaving, and its OK leaves it; the
 * server's exit dialog leaves the visit; ProviderTracker reports the provider's arrival only when a
 * ping says the session is ready, while an unknown token and the global timeout end the wait as
 * failures.
 */
@RunWith(RobolectricTestRunner::class)
class VideoVisitRulesTest {

    /**
     * Logger that drops every message and returns itself from withAttributes, so the tracker can
     * log without printing anything.
     */
    private object QuietLogger : Logger {
        override fun withAttributes(extraAttributes: Map<String, String>): Logger = this
        override fun debug(format: String, vararg args: Any?) {}
        override fun error(format: String, vararg args: Any?) {}
        override fun info(format: String, vararg args: Any?) {}
        override fun trace(format: String, vararg args: Any?) {}
        override fun warn(format: String, vararg args: Any?) {}
    }

    /**
     * Built once per test, since JUnit makes a new instance for each test method; port 0 asks for
     * any free port instead of a fixed one.
     */
    private val server = ApiServer().also { it.start(0) }

    @After
    fun tearDown() {
        // Stops the server this instance started, so its port is released before the next test
        // starts another one.
        server.stop()
    }

    /**
     * Runs one full wait for a provider and hands back the tracker's Result, where success means
     * the provider was reported.
     */
    private fun waitForProvider(token: String, globalTimeout: Long): Result<Unit> {
        // Only the token and the global timeout change between calls; the other arguments stay
        // fixed.
        val data = PatientJoinData("conf-4711", 1, token, 20_000, globalTimeout) {}
        // The tracker is pointed at the waiting_handshake path under this test's own server, so
        // each call talks to the server started for this test.
        val tracker = ProviderTracker(MultipartCallFactory(), server.baseUrl() + "/video/waiting_handshake",
            data, { false }, QuietLogger, Dispatchers.IO)
        // runBlocking holds the test thread until start returns; also then stops the tracker
        // whatever the Result was, before returning that Result.
        return runBlocking { tracker.start() }.also { tracker.stop() }
    }

    /**
     * The body runs only after the login tap, so every screen test starts from a logged-in
     * session.
     */
    private fun loggedIn(username: String, password: String, job: (Device) -> Unit) {
        val device = Device().start()
        try {
            device.type(1, username)
            device.type(2, password)
            device.tap("Log In")
            job(device)
        } finally {
            // Sits in finally, so a failed assertion inside job still stops the device.
            device.stop()
        }
    }

    @Test
    fun backOnTheWaitingRoomAsksBeforeLeaving() = loggedIn("jdoe", "Sunny-Day-42") { device ->
        device.showScreen("""{"name": "WaitingRoom", "osController": {"iOS": "WaitingRoomViewController"},
            "progress": 3, "data": {"attendee_token": ""}}""")
        device.back()
        assertEquals("WaitingRoom", device.topScreen())
        assertTrue(device.texts().toString(), device.texts().contains("Are you sure you want to leave?"))

        // The OK label comes from the platform's string resources, so the tap matches the dialog
        // button in any locale.
        device.tap(device.activity().getString(android.R.string.ok))
        assertEquals("MyGardafen", device.topScreen())
        assertFalse(device.texts().toString(), device.texts().contains("Are you sure you want to leave?"))
        // The overlay must end GONE after leaving, so the home screen is not left covered.
        assertEquals(View.GONE, device.activity().findViewById<View>(R.id.loading_overlay).visibility)
    }

    @Test
    fun theServersExitDialogLeavesTheVisit() = loggedIn("jdoe", "Sunny-Day-42") { device ->
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO)
        // Leave Visit's own action only dismisses the dialog, so the checks below show that the
        // exit itself closes the room and runs the url exit action.
        device.showScreen("""{"name": "VideoRoom", "osController": {"iOS": "VideoRoomViewController"}, "progress": 4,
            "hiddenFields": {"consult_id": "4711"}, "data": {"video_auth_details": {"4711":
            {"apiKey": "k-demo", "sessionId": "visit-4711-exit", "token": "tok-member-4711"}},
            "exit_actions": [{"type": "url", "value": "video/left"}]},
            "dialogs": [{"name": "exitDialog", "fields": [
                {"name": "exitText", "type": "text", "title": "Leave your visit now?"},
                {"name": "exitButton", "type": "callToActionButton", "title": "Leave Visit",
                    "action": {"type": "dialog", "value": "dismiss"}}]}]}""")
        // The first back brings the preview back, the second asks
        for (i in 0 until 2) {
            // Stops pressing back once the exit text is shown, so at most two backs are sent and
            // none of them lands on the dialog.
            if (device.texts().contains("Leave your visit now?")) break
            device.back()
        }
        assertTrue(device.texts().toString(), device.texts().contains("Leave Visit"))
        device.tap("Leave Visit")
        // Waits until the activity has dropped its room screen before the checks below read it.
        device.await { device.activity().activeVideoScreen == null }
        assertNull(device.activity().activeVideoScreen)
        assertEquals("the exit action shows home", "MyGardafen", device.topScreen())
    }

    @Test
    fun providerArrivesOnlyWhenAPingSaysReady() {
        // With a timeout of 1 the wait fails, while the same token succeeds with 60_000, so only
        // the timeout decides the first case.
        assertFalse("the global timeout", waitForProvider("att-4711", 1).isSuccess)
        assertTrue(waitForProvider("att-4711", 60_000).isSuccess)
        // A token the server does not know fails even with the long timeout, so success also
        // depends on the token.
        assertFalse("an unknown token", waitForProvider("nobody", 60_000).isSuccess)
    }
}
