package xmpp.sasl;

import javax.security.auth.callback.CallbackHandler;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.sasl.packet.SaslStreamElements;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smack.util.stringencoder.Base64;

public class PlainSaslMechanism extends SASLMechanism {
    private String buildAuthXml(final String username, final String password, final String resource) {
        XmlStringBuilder xb = new XmlStringBuilder();
        xb.halfOpenElement("password").rightAngleBracket();
        xb.append(Base64.encode("\u0000" + username + "\u0000" + password));
        xb.closeElement("password");
        xb.halfOpenElement("resource").rightAngleBracket();
        xb.append(resource);
        xb.closeElement("resource");
        return xb.toString();
    }


	@Override
	protected SASLMechanism newInstance() {
		return this.copy();
	}

	// Smack 4.3 sends the auth element itself from a private authenticate(); this one is no longer
	// an override and sends the password and resource element on its own.
	protected void authenticate() throws SmackException, InterruptedException {
		String resource = String.valueOf(((XMPPTCPConnection)this.connection).getConfiguration().getResource());
		String authenticationText = this.buildAuthXml(this.authenticationId, this.password, resource);
		SaslStreamElements.AuthMechanism authMechanism = new SaslStreamElements.AuthMechanism(this.getName(), authenticationText);

	    this.connection.sendNonza(authMechanism);
	}

   protected PlainSaslMechanism copy() {
      return new PlainSaslMechanism();
   }

   @Override
   public void checkIfSuccessfulOrThrow() throws SmackException {
   }

   @Override
   protected void authenticateInternal(CallbackHandler cbh) throws SmackException {
      throw new UnsupportedOperationException("CallbackHandler not (yet) supported");
   }

   @Override
   protected void authenticateInternal() throws SmackException {
   }

	@Override
	protected byte[] getAuthenticationText() throws SmackException {
		return new byte[0];
	}

	@Override
	public String getName() {
		return "PLAIN_FAST";
	}

	@Override
	public int getPriority() {
		return 400;
	}
}
