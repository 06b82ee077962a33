package app.task;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jxmpp.jid.Jid;

/**
 * Tells kinds of chat stanzas apart.
 */
public final class ChatMessageUtils {

    private ChatMessageUtils() {
    }

    /**
     * A system message comes from the chat server itself: its sender is a bare domain, or it has
     * no sender at all.
     */
    public static boolean isSystemMessage(Message message) {
        Jid from = message.getFrom();
        return from == null || from.isDomainBareJid();
    }

    /** A carbon copy wraps a message this account sent or received on another client. */
    public static boolean isCarbonCopy(Message message) {
        return message.hasExtension(CarbonExtension.NAMESPACE);
    }
}
