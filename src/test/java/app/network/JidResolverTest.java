/*
 * Checks how JidResolver reads user ids and rooms out of JID strings. A numeric local part is
 * parsed directly, and a value outside the int range gives null. Otherwise the id is taken from
 * the part before a dash or from an occupant nickname, and a room JID is recognised by its domain.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How user ids and rooms are read out of JIDs. */
public class JidResolverTest {

    private final JidResolver resolver = JidResolver.INSTANCE;

    @Test
    public void numericJidsAreParsedDirectly() {
        assertTrue(resolver.isNumericJid("42@chat.local/phone"));
        assertEquals(Integer.valueOf(42), resolver.parseNumericId("42@chat.local/phone"));
        assertFalse(resolver.isNumericJid("42-7@chat.local"));
        assertFalse(resolver.isNumericJid("chat.local"));
        // This number is above Integer.MAX_VALUE, so parsing yields null instead of overflowing.
        assertNull(resolver.parseNumericId("99999999999@chat.local"));
    }

    @Test
    public void otherJidsResolveToTheIdBeforeTheDashOrTheOccupantNickname() {
        assertEquals(Integer.valueOf(42), resolver.getUserId("42-7@chat.local/phone"));
        assertEquals(Integer.valueOf(42), resolver.getUserId("7_dialog@muc.chat.local/42"));
        // A room JID without an occupant resource has no user id.
        assertNull(resolver.getUserId("7_dialog@muc.chat.local"));
        assertNull(resolver.getUserId("alice@chat.local"));
        assertNull(resolver.getUserId(null));
    }

    @Test
    public void roomsLiveOnAMultiUserChatDomain() {
        assertTrue(resolver.isRoomJid("7_dialog@muc.chat.local/42"));
        assertTrue(resolver.isRoomJid("lobby@conference.example.org"));
        // "muc." inside the resource does not count; only the domain decides.
        assertFalse(resolver.isRoomJid("42@chat.local/muc.phone"));
        // A bare domain with no local part is not a room.
        assertFalse(resolver.isRoomJid("muc.chat.local"));
    }
}
