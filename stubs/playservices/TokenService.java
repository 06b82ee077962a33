// Stand-in for Google Play services' token registration service (the REGISTER service that
// Firebase's instance id binds to), which can't be reached here. The phone (start.Device) installs
// it as the Play services package and binds it; it answers each token request with a new token.
package playservices;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.UUID;

/**
 * Answers the token requests that arrive on its messenger: the answer's "registration_id" is a
 * new token made from the asking installation's id.
 */
public final class TokenService extends Handler {
    /** Play services' package, which holds the service. */
    public static final String PACKAGE = "com.google.android.gms";
    /** The action that the service is bound with. */
    public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    /** The permission that the package must hold to send tokens. */
    public static final String SEND = "com.google.android.c2dm.permission.SEND";

    private final Messenger messenger = new Messenger(this);

    public TokenService() {
        super(Looper.getMainLooper());
    }

    /** What a bind to the service hands back. */
    public IBinder binder() {
        return this.messenger.getBinder();
    }

    @Override
    public void handleMessage(Message request) {
        Bundle data = request.getData();
        Bundle asked = data.getBundle("data");
        if (data.getBoolean("oneWay") || asked == null || request.replyTo == null) {
            return;
        }
        Bundle answer = new Bundle();
        answer.putString("registration_id", asked.getString("appid", "") + ":" + UUID.randomUUID());
        Bundle reply = new Bundle();
        reply.putBundle("data", answer);
        Message message = Message.obtain();
        message.arg1 = request.arg1;
        message.setData(reply);
        try {
            request.replyTo.send(message);
        } catch (RemoteException e) {
            android.util.Log.w("TokenService", "the asking app is gone", e);
        }
    }
}
