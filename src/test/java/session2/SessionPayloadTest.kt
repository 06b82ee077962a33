package session2

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class SessionPayloadTest {

    /**
     * The auth text is spliced in raw, so it must be JSON itself.
     */
    private fun payload(auth: String) =
        """{"id":"visit-1","attendee_id":"att-7","jwt":"j","auth_data":$auth}"""

    /**
     * Null when the payload parses, else the message; other exception types are not caught here.
     */
    private fun errorOf(json: String?): String? =
        try {
            SessionPayload.parse(json)
            null
        } catch (e: SessionException) {
            e.message
        }

    @Test
    fun tokboxPayloadParses() {
        val p = SessionPayload.parse(payload("""{"video_provider":"tokbox","api_key":"k","session_id":"s","token":"t"}"""))
        assertEquals("visit-1", p.id)
        assertEquals("att-7", p.attendeeId)
        assertEquals(VideoProvider.TOKBOX, p.authData.videoProvider)
        assertEquals("s", p.authData.sessionId)
    }

    @Test
    fun invalidPayloadsNameTheirError() {
        assertEquals("payload null", errorOf(null))
        // Blank text counts as empty and is told apart from null.
        assertEquals("payload empty", errorOf("  "))
        assertEquals("payload syntax invalid", errorOf("{"))
        // No id either, yet the error names the authorization data: that is checked first.
        assertEquals("no authorization data", errorOf("""{"id":"x"}"""))
        assertEquals("unknown video provider", errorOf(payload("""{"video_provider":"skype"}""")))
        // Provider-specific errors carry the provider's name in front.
        assertEquals("tokbox: no token", errorOf(payload("""{"video_provider":"tokbox","api_key":"k","session_id":"s"}""")))
        assertEquals("acs: no identity", errorOf(payload("""{"video_provider":"acs","token":"t","session_id":"s"}""")))
        // With valid authorization data, the missing id is the error left.
        assertEquals("no id", errorOf("""{"attendee_id":"a","auth_data":{"video_provider":"teams","meeting_link":"m","identity":"i"}}"""))
        try {
            // This provider needs a meeting link and an identity, with no key or token.
            SessionPayload.parse(payload("""{"video_provider":"teams","meeting_link":"m","identity":"i"}"""))
        } catch (e: SessionException) {
            fail("teams payload should parse: ${e.message}")
        }
    }
}
