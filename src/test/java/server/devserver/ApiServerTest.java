package server.devserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Talks to the API server stand-in over HTTP, as ApiClient does. */
public class ApiServerTest {

    private ApiServer server;

    @Before
    public void startServer() throws IOException {
        server = new ApiServer();
        server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void settingsAnswerColorsAndTranslations() throws IOException {
        Answer answer = call("POST", "/settings", new JsonObject());
        assertEquals(200, answer.status);
        assertTrue(answer.body.getAsJsonObject("colors").has("primary_color"));
        assertTrue(answer.body.getAsJsonObject("translations").size() > 0);
    }

    @Test
    public void loginAnswersTokenAndLandingScreenAndTheTokenIsAccepted() throws IOException {
        Answer login = login("jdoe", "Sunny-Day-42");
        assertEquals(200, login.status);
        JsonObject data = login.body.getAsJsonObject("response_data");
        String token = data.getAsJsonObject("authentication").get("jwt_token").getAsString();
        assertTrue(login.body.get("show_screens").getAsBoolean());
        JsonObject screen = login.body.getAsJsonArray("screens").get(0).getAsJsonObject();
        assertEquals("MyGardafen", screen.get("name").getAsString());
        assertTrue(screen.toString().contains("Welcome, Jane"));
        assertEquals("50012", data.getAsJsonObject("member").get("member_id").getAsString());

        Answer screens = call("POST", "/screens/logged_in_background_download", memberId("50012"), "Bearer " + token);
        assertEquals(200, screens.status);
        assertEquals(2, screens.body.getAsJsonObject("response_data").get("unviewed_messages").getAsInt());
        // Another member's id is refused.
        assertEquals(403, call("POST", "/screens/logged_in_background_download", memberId("50027"), "Bearer " + token).status);
    }

    @Test
    public void wrongPasswordsAnswerWrongCredentialsThenLastTryThenLock() throws IOException {
        assertEquals(3, authCode(login("jdoe", "wrong")));
        assertEquals(7, authCode(login("jdoe", "wrong")));
        assertEquals(6, authCode(login("jdoe", "wrong")));
        // Locked: even the right password is refused now.
        assertEquals(6, authCode(login("jdoe", "Sunny-Day-42")));
        assertEquals(3, authCode(login("nobody", "Sunny-Day-42")));
    }

    @Test
    public void expiredLoginAnswersLoginExpired() throws IOException {
        assertEquals(21, authCode(login("ktaylor", "Old-Pass-1")));
    }

    @Test
    public void badOrMissingTokenIsRefused() throws IOException {
        Answer bad = call("POST", "/screens/logged_in_background_download", memberId("50012"), "Bearer not-a-token");
        assertEquals(401, bad.status);
        assertEquals(1, bad.body.get("error_code").getAsInt());
        assertEquals(401, call("POST", "/screens/logged_in_background_download", memberId("50012")).status);
    }

    @Test
    public void basicMemberGetsPersonIdAndTokenForBasicAuthorization() throws IOException {
        JsonObject auth = login("rsmith", "Blue-Harbor-7").body.getAsJsonObject("response_data").getAsJsonObject("authentication");
        assertFalse(auth.has("jwt_token"));
        String pair = auth.get("person_id").getAsString() + ":" + auth.get("authentication_token").getAsString();
        String basic = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, call("POST", "/screens/logged_in_background_download", memberId("50027"), basic).status);
        String forged = "Basic " + Base64.getEncoder().encodeToString(("1001:" + auth.get("authentication_token").getAsString()).getBytes(StandardCharsets.UTF_8));
        assertEquals(401, call("POST", "/screens/logged_in_background_download", memberId("50012"), forged).status);
    }

    @Test
    public void refreshSwapsTheTokensAndLogoutEndsThem() throws IOException {
        JsonObject first = login("jdoe", "Sunny-Day-42").body.getAsJsonObject("response_data").getAsJsonObject("authentication");
        Answer refreshed = callWithRefresh("/authentication/token_refresh", first.get("refresh_token").getAsString());
        assertEquals(200, refreshed.status);
        JsonObject second = refreshed.body.getAsJsonObject("response_data").getAsJsonObject("authentication");
        assertNotEquals(first.get("jwt_token"), second.get("jwt_token"));
        String bearer = "Bearer " + second.get("jwt_token").getAsString();
        assertEquals(401, call("POST", "/screens/logged_in_background_download", memberId("50012"), "Bearer " + first.get("jwt_token").getAsString()).status);
        assertEquals(401, callWithRefresh("/authentication/token_refresh", first.get("refresh_token").getAsString()).status);

        assertEquals(200, call("DELETE", "/authentication/logout", null, bearer).status);
        assertEquals(401, call("POST", "/screens/logged_in_background_download", memberId("50012"), bearer).status);
    }

    // ------------------------------------------------------------------------------------------

    private static final class Answer {
        final int status;
        final JsonObject body;

        Answer(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private Answer login(String username, String password) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        return call("POST", "/" + ApiServer.LOGIN_PATH, body);
    }

    private static int authCode(Answer answer) {
        return answer.body.getAsJsonObject("response_data").getAsJsonObject("authentication").get("error_code").getAsInt();
    }

    private static JsonObject memberId(String id) {
        JsonObject body = new JsonObject();
        body.addProperty("logged_in_member_id", id);
        return body;
    }

    private Answer callWithRefresh(String path, String refreshToken) throws IOException {
        return send("POST", path, new JsonObject(), null, refreshToken);
    }

    private Answer call(String method, String path, JsonObject body, String... authorizations) throws IOException {
        return send(method, path, body, authorizations, null);
    }

    /** Sends headers as ApiClient does: Accept, the request token, each Authorization, the refresh token. */
    private Answer send(String method, String path, JsonObject body, String[] authorizations, String refreshToken) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Gardafen-API-Request-Token", "test");
        if (authorizations != null) {
            for (String authorization : authorizations) {
                conn.addRequestProperty("Authorization", authorization);
            }
        }
        if (refreshToken != null) {
            conn.setRequestProperty("oauth-refresh-token", refreshToken);
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new Answer(status, JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
        }
    }
}
