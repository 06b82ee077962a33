/*
 * Checked exception carrying an XMPP stanza error, with its condition text as the message.
 */
package xmpp.error;

import org.jivesoftware.smack.packet.StanzaError;

public class XmppErrorException extends Exception {

    private StanzaError error;

    public XmppErrorException(StanzaError error) {
        super(error.getConditionText());
        this.error = error;
    }

}
