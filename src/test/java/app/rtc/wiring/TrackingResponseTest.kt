/*
 * Checks two JSONObject extensions. parseTrackingResponse picks the token field by tracking type,
 * PROVIDER reading waiting_token and HEARTBEAT reading heartbeat_token. It takes the interval from
 * ping_interval, with 5000 when that is absent, and gives null when the token or url is missing.
 * isSessionReady is true only when state is session_is_ready.
 */
package app.rtc.wiring

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingResponseTest {

    @Test
    fun trackingTypePicksItsTokenAndTheIntervalDefaults() {
        val json = JSONObject("""{"waiting_token":"w","heartbeat_token":"h","url":"http://127.0.0.1/ping"}""")
        val provider = json.parseTrackingResponse(TrackingType.PROVIDER)!!
        assertEquals("w", provider.token)
        // ping_interval is absent, so the default 5000 applies.
        assertEquals(5000L, provider.interval)
        assertEquals("h", json.parseTrackingResponse(TrackingType.HEARTBEAT)!!.token)

        val withInterval = JSONObject("""{"heartbeat_token":"h","url":"u","ping_interval":2000}""")
        // With ping_interval present, its value of 2000 is used.
        assertEquals(2000L, withInterval.parseTrackingResponse(TrackingType.HEARTBEAT)!!.interval)
    }

    @Test
    fun missingTokenOrUrlGivesNothing() {
        assertNull(JSONObject("""{"url":"u"}""").parseTrackingResponse(TrackingType.PROVIDER))
        // A token without a url is as useless as a url without a token: both give null.
        assertNull(JSONObject("""{"waiting_token":"w"}""").parseTrackingResponse(TrackingType.PROVIDER))
    }

    @Test
    fun sessionIsReadyOnlyInTheReadyState() {
        assertTrue(JSONObject("""{"state":"session_is_ready"}""").isSessionReady())
        assertFalse(JSONObject("""{"state":"waiting"}""").isSessionReady())
        // A missing state counts as not ready.
        assertFalse(JSONObject("{}").isSessionReady())
    }
}
