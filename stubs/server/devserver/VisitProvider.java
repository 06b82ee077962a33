// Part of the stand-in for the app's API server: the provider's side of a video visit, a party of the visit's OpenTok session.
package server.devserver;

import com.google.gson.JsonObject;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The provider in a visit's call: a session of the visit's session id (OpenTok's stand-in, in the
 * app's process) that connects with the provider's name as its connection data and publishes a
 * stream of that name, so the member receives it; leaving disconnects it.
 */
final class VisitProvider implements Session.SessionListener {

    private final Session session;
    private final String name;

    /** Joins the call of this session: it connects, then publishes once connected. */
    VisitProvider(String apiKey, String sessionId, String name) {
        this.name = name;
        this.session = new Session.Builder(null, apiKey, sessionId).build();
        this.session.setSessionListener(this);
        JsonObject data = new JsonObject();
        data.addProperty("userName", name);
        this.session.connect("provider-" + sessionId + "==connection_data="
                + URLEncoder.encode(data.toString(), StandardCharsets.UTF_8));
    }

    /** Leaves the call: the provider's stream ends and its session disconnects. */
    void leave() {
        session.disconnect();
    }

    @Override
    public void onConnected(Session connected) {
        connected.publish(new Publisher.Builder(null).name(name).build());
    }

    @Override
    public void onDisconnected(Session disconnected) {
    }

    @Override
    public void onStreamReceived(Session in, Stream stream) {
    }

    @Override
    public void onStreamDropped(Session in, Stream stream) {
    }

    @Override
    public void onError(Session in, OpentokError error) {
    }
}
