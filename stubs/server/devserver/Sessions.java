// Part of the stand-in for the app's API server: the tokens it hands out at login and accepts afterwards.
package server.devserver;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Open sessions, in memory. A session has an access token (sent back as "Bearer token", or as the
 * password of "Basic person_id:token") that lasts a set time, and a refresh token that swaps
 * the pair for a new one until the session is closed at logout.
 */
final class Sessions {

    static final String BEARER = "bearer";
    static final String BASIC = "basic";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** One logged-in member's session. */
    static final class Session {
        final String personId;
        final String scheme;
        volatile String accessToken;
        volatile String refreshToken;
        volatile long accessExpiresAt;

        Session(String personId, String scheme) {
            this.personId = personId;
            this.scheme = scheme;
        }

        boolean isExpired(long now) {
            return now >= accessExpiresAt;
        }

        long secondsLeft(long now) {
            return Math.max(0, (accessExpiresAt - now) / 1000);
        }
    }

    private final long accessMillis;
    private final Map<String, Session> byAccess = new ConcurrentHashMap<>();
    private final Map<String, Session> byRefresh = new ConcurrentHashMap<>();

    Sessions(long accessMillis) {
        this.accessMillis = accessMillis;
    }

    /** Opens a session for a member, with a new token pair. */
    Session open(String personId, String scheme, long now) {
        Session session = new Session(personId, scheme);
        issue(session, now);
        return session;
    }

    /** The session of a Bearer access token, expired or not; null when unknown. */
    Session byAccessToken(String token) {
        return token == null ? null : byAccess.get(token);
    }

    /** The session of a Basic person id and token; null unless both belong to one Basic session. */
    Session byBasic(String personId, String token) {
        Session session = byAccessToken(token);
        if (session == null || !session.scheme.equals(BASIC)
                || !MessageDigest.isEqual(session.personId.getBytes(StandardCharsets.UTF_8), personId.getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        return session;
    }

    Session byRefreshToken(String token) {
        return token == null ? null : byRefresh.get(token);
    }

    /** Swaps a refresh token for a new token pair; the old pair stops working. Null when unknown. */
    synchronized Session refresh(String refreshToken, long now) {
        Session session = byRefreshToken(refreshToken);
        if (session == null) {
            return null;
        }
        byAccess.remove(session.accessToken);
        byRefresh.remove(session.refreshToken);
        issue(session, now);
        return session;
    }

    /** Closes a session: neither of its tokens works any more. */
    synchronized void close(Session session) {
        byAccess.remove(session.accessToken);
        byRefresh.remove(session.refreshToken);
    }

    private synchronized void issue(Session session, long now) {
        session.accessToken = newToken();
        session.refreshToken = newToken();
        session.accessExpiresAt = now + accessMillis;
        byAccess.put(session.accessToken, session);
        byRefresh.put(session.refreshToken, session);
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
