/*
 * Holds the key, session id, token and optional jwt used to start a session. fromJson builds an
 * instance from a JSON object and returns null unless all three required fields are non-empty.
 */
package app.videoroom;

import org.json.JSONObject;

// session credentials parsed from JSON, used to initialize a session.
public class SessionCredentials {

    public SessionCredentials(String apiKey, String sessionId, String token) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
        this.token = token;
    }

    public static SessionCredentials fromJson(JSONObject dataJson) {
        String apiKey = dataJson.optString("apiKey");
        String sessionId = dataJson.optString("sessionId");
        String token = dataJson.optString("token");

        // optString gives an empty string for a missing key, so a missing field and an empty one
        // are both rejected here.
        if (apiKey.isEmpty() || sessionId.isEmpty() || token.isEmpty())
            return null;

        SessionCredentials cred = new SessionCredentials(apiKey, sessionId, token, dataJson);
        return cred;
    }

    private SessionCredentials(String apiKey, String sessionId, String token, JSONObject dataJson) {
        this(apiKey, sessionId, token);
        rawJson = dataJson;
        // The jwt is optional and becomes an empty string when absent, while instances made with
        // the public constructor leave it null.
        jwt = dataJson.optString("jwt");
    }

    public String getJwt() {
        return jwt;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }

    private String apiKey;
    private String sessionId;
    private String token;
    private JSONObject rawJson;
    private String jwt;
}
