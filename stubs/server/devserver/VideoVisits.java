// Part of the stand-in for the app's API server: the waiting room's handshake and pings of a member's video visit, and its provider.
package server.devserver;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The waiting room's paths of a member's video visit, as the app's ProviderTracker and heartbeat
 * call them: multipart posts of a "token", without the app's credentials. The visit is the one a
 * member keeps in its records: "visit_attendee_token" opens the waiting handshake, and the
 * provider joins after "visit_provider_after_pings" pings (2 when missing). The provider joins the
 * visit's call ({@link VisitProvider}, of "video_auth_details" of "visit_consult_id", named
 * "visit_provider_name") and leaves it after "visit_provider_stays_seconds" or on a test's own
 * call; then the visit's "visit_status" is "Completed".
 */
final class VideoVisits {

    /** The paths that this class answers start with this. */
    static final String PREFIX = "video/waiting_";

    private static final Pattern PART = Pattern.compile("name=\"([^\"]+)\"[^\\r\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL);

    private final Members members;
    /** The pings counted by waiting token. */
    private final Map<String, Integer> pings = new HashMap<>();
    /** The providers in their visits' calls, by member. */
    private final Map<Members.Member, VisitProvider> providers = new HashMap<>();
    /** Ends the providers' stays. */
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "visit-provider");
        thread.setDaemon(true);
        return thread;
    });

    VideoVisits(Members members) {
        this.members = members;
    }

    /**
     * A member's records with the upcoming visit set from now: "visit_when" (ISO, with its offset)
     * and "visit_when_text" (as the member reads it) are "visit_starts_in_minutes" ahead.
     */
    static JsonObject scheduled(JsonObject records) {
        if (records.has("visit_starts_in_minutes")) {
            OffsetDateTime when = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS)
                    .plusMinutes(records.get("visit_starts_in_minutes").getAsLong());
            records.addProperty("visit_when", when.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            records.addProperty("visit_when_text", when.format(DateTimeFormatter.ofPattern("'Today at' h:mm a")));
        }
        return records;
    }

    /**
     * The provider of the member's visit leaves its call, which ends the visit: its status is
     * "Completed".
     */
    void providerLeaves(Members.Member member) {
        VisitProvider provider;
        synchronized (providers) {
            provider = providers.remove(member);
        }
        if (provider == null) {
            return;
        }
        provider.leave();
        synchronized (member.records) {
            member.records.addProperty("visit_status", "Completed");
            member.records.addProperty("visit_status_text", "Your visit has ended");
        }
    }

    void stop() {
        clock.shutdownNow();
    }

    ApiServer.Reply route(ApiServer.Request request) {
        String token = formParams(request).getOrDefault("token", "");
        switch (request.path) {
            case "video/waiting_handshake":
                return handshake(token, "visit_attendee_token", "waiting_token", "w-", "video/waiting_ping");
            case "video/waiting_ping":
                return ping(token);
            case "video/waiting_heartbeat_handshake":
                return handshake(token, "visit_attendee_token", "heartbeat_token", "h-", "video/waiting_heartbeat");
            case "video/waiting_heartbeat":
                return state(members.byRecord("visit_attendee_token", token.replaceFirst("^h-", "")) == null
                        ? null : "session_is_active");
            default:
                return ApiServer.Reply.error(404, 5, "No such path: /" + request.path);
        }
    }

    /** Answers a token of the visit with the token and address of its pings. */
    private ApiServer.Reply handshake(String token, String record, String tokenName, String prefix, String path) {
        if (token.isEmpty() || members.byRecord(record, token) == null) {
            return ApiServer.Reply.error(401, 1, "Unknown token.");
        }
        JsonObject body = new JsonObject();
        body.addProperty(tokenName, prefix + token);
        body.addProperty("url", Members.serverUrl + "/" + path);
        body.addProperty("ping_interval", 200);
        return new ApiServer.Reply(200, body);
    }

    /** Answers "waiting" until the visit's provider joins, then "session_is_ready". */
    private ApiServer.Reply ping(String token) {
        Members.Member member = members.byRecord("visit_attendee_token", token.replaceFirst("^w-", ""));
        if (member == null) {
            return state(null);
        }
        int after;
        synchronized (member.records) {
            after = member.records.has("visit_provider_after_pings") ? member.records.get("visit_provider_after_pings").getAsInt() : 2;
        }
        int count;
        synchronized (pings) {
            count = pings.merge(token, 1, Integer::sum);
        }
        if (count < after) {
            return state("waiting");
        }
        synchronized (providers) {
            providers.computeIfAbsent(member, this::join);
        }
        return state("session_is_ready");
    }

    /** The provider of the member's visit joins its call, for "visit_provider_stays_seconds" when set. */
    private VisitProvider join(Members.Member member) {
        JsonObject auth;
        String name;
        long stays;
        synchronized (member.records) {
            auth = member.records.getAsJsonObject("video_auth_details")
                    .getAsJsonObject(member.records.get("visit_consult_id").getAsString());
            name = member.records.get("visit_provider_name").getAsString();
            stays = member.records.has("visit_provider_stays_seconds") ? member.records.get("visit_provider_stays_seconds").getAsLong() : 0;
        }
        VisitProvider provider;
        try {
            provider = new VisitProvider(auth.get("apiKey").getAsString(), auth.get("sessionId").getAsString(), name);
        } catch (LinkageError e) {
            // Run alone, without Android, the server holds no call for the provider to join.
            return null;
        }
        if (stays > 0) {
            clock.schedule(() -> providerLeaves(member), stays, TimeUnit.SECONDS);
        }
        return provider;
    }

    private static ApiServer.Reply state(String state) {
        if (state == null) {
            return ApiServer.Reply.error(401, 1, "Unknown token.");
        }
        JsonObject body = new JsonObject();
        body.addProperty("state", state);
        return new ApiServer.Reply(200, body);
    }

    /** The text parts of a multipart form body. */
    private static Map<String, String> formParams(ApiServer.Request request) {
        Map<String, String> params = new HashMap<>();
        try (InputStream in = request.exchange.getRequestBody()) {
            Matcher m = PART.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                params.put(m.group(1), m.group(2));
            }
        } catch (IOException e) {
            // an unreadable body holds no params
        }
        return params;
    }
}
