package xmpp.error;

import org.jivesoftware.smack.packet.XMPPError;

public class XmppErrorException extends Exception {

    private XMPPError error;

    public XmppErrorException(XMPPError error) {
        super(error.getConditionText());
        this.error = error;
    }

}
