// Stands in for PubNub's service: the part of its HTTP protocol that the app's pubnub-gson client uses (subscribe, presence leave and heartbeat).
package server.devserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages published on each channel, served to subscribers as PubNub serves them: a
 * subscribe with timetoken 0 answers the current timetoken, a later one answers the messages
 * published since its timetoken, waiting a moment for one when there is none yet. The message
 * rooms publish here (ChatPaths); the app's client points its origin here (websocket_auth
 * "origin").
 */
final class PubNubStandIn {

    /** How long a subscribe waits for a message before it answers none (the client asks again). */
    private static final long WAIT_MILLIS = 1000;

    private final List<JsonObject> published = new ArrayList<>();
    private long timetoken = System.currentTimeMillis() * 10_000L;

    /** Publishes a payload on a channel of a subscribe key. */
    synchronized void publish(String subscribeKey, String channel, JsonElement payload) {
        JsonObject message = new JsonObject();
        message.addProperty("a", "1");
        message.addProperty("f", 0);
        message.addProperty("i", "server");
        message.add("p", metadata(++timetoken));
        message.addProperty("k", subscribeKey);
        message.addProperty("c", channel);
        message.add("d", payload);
        message.addProperty("b", channel);
        published.add(message);
        notifyAll();
    }

    /**
     * Answers a path under v2/: a subscribe (v2/subscribe/{subKey}/{channels}/0 with tt) or a
     * presence call (v2/presence/...).
     */
    synchronized ApiServer.Reply answer(String path, String tt) {
        String[] parts = path.split("/");
        if (parts.length < 5 || !parts[1].equals("subscribe")) {
            JsonObject ok = new JsonObject();
            ok.addProperty("status", 200);
            ok.addProperty("message", "OK");
            ok.addProperty("service", "Presence");
            return new ApiServer.Reply(200, ok);
        }
        List<String> channels = List.of(parts[3].split(","));
        long since = tt.isEmpty() ? 0 : Long.parseLong(tt);
        JsonArray messages = new JsonArray();
        if (since != 0) {
            // An empty subscribe here answers after one second, unlike PubNub, which holds it open
            // for minutes before it answers no messages.
            long end = System.currentTimeMillis() + WAIT_MILLIS;
            collect(parts[2], channels, since, messages);
            while (messages.size() == 0 && System.currentTimeMillis() < end) {
                try {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                collect(parts[2], channels, since, messages);
            }
        }
        JsonObject body = new JsonObject();
        body.add("t", metadata(timetoken));
        body.add("m", messages);
        return new ApiServer.Reply(200, body);
    }

    private void collect(String subscribeKey, List<String> channels, long since, JsonArray into) {
        for (JsonObject message : published) {
            long at = message.getAsJsonObject("p").get("t").getAsLong();
            if (at > since && message.get("k").getAsString().equals(subscribeKey)
                    && channels.contains(message.get("c").getAsString())) {
                into.add(message.deepCopy());
            }
        }
    }

    private static JsonObject metadata(long timetoken) {
        JsonObject t = new JsonObject();
        t.add("t", new JsonPrimitive(String.valueOf(timetoken)));
        t.addProperty("r", 1);
        return t;
    }
}
