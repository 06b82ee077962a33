/*
 * Checks ApiClient's login, authenticated calls and error mapping against an ApiServer on a local
 * port. setUp starts the server, points SdkTracker's static fields at the Robolectric application,
 * clears the SdkConfig and ApiClient singletons by reflection and builds a fresh client for the
 * server's base URL, so each test begins without credentials. postLogin and memberDownload send
 * POSTs through makeApiCall. The Pair it returns holds a success flag and either the JSON answer
 * or an ApiCallback with a code and a message. The credentials from logIn are kept on the same
 * client, and later calls send them.
 */
package com.gardafen.members.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Pair;

import com.activeandroid.ActiveAndroid;
import com.gardafen.members.sdk.SdkConfig;
import com.gardafen.members.sdk.SdkHelper;
import com.gardafen.members.sdk.SdkTracker;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.res.DataStore;
import server.devserver.ApiServer;

/**
 * ApiClient against the API server stand-in: the credentials a login leaves and the headers they
 * give, and how failed answers reach the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private ApiServer server;
    private ApiClient client;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer();
        server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        ActiveAndroid.initialize(app);
        SdkTracker.appContext = app;
        SdkTracker.screenManager = new DataStore();
        SdkTracker.appTheme = new SdkHelper();
        // Cleared so no user from an earlier test in the same process carries over into this one.
        SdkTracker.currentUser = null;
        // One client and one config per process: forget those of an earlier test.
        java.lang.reflect.Field config = SdkConfig.class.getDeclaredField("instance");
        config.setAccessible(true);
        // With null as the target, Field.set writes the static field, which clears the singleton
        // so that getInstance builds a new client.
        config.set(null, null);
        java.lang.reflect.Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Must be set before getInstance, because the client is built next and the server's port
        // changes with every run.
        ApiClient.baseUrl = server.baseUrl();
        client = ApiClient.getInstance(app, "test-request-token");
        // SDK code that reads SdkTracker.apiConfig then gets this test's client.
        SdkTracker.apiConfig = client;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject postLogin(String username, String password) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        // A failed call fails the test here, so callers always get a JSON answer, which can still
        // report a wrong password inside it.
        Pair<Boolean, ?> answer = client.makeApiCall(ApiClient.HttpMethod.POST, "screens/authentication/login", params, false);
        assertTrue(answer.first);
        return (JSONObject) answer.second;
    }

    /** Logs in and hands the answer to ApiResponse, which keeps the credentials, as the login screen does. */
    private ApiResponse logIn(String username, String password) {
        return new ApiResponse(null, postLogin(username, password));
    }

    private Pair<Boolean, ?> memberDownload(String memberId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("logged_in_member_id", memberId);
        // The member id goes in the body as logged_in_member_id, and the Pair is returned without
        // any checks so tests can assert on failures.
        return client.makeApiCall(ApiClient.HttpMethod.POST, "screens/logged_in_background_download", params, false);
    }

    @Test
    public void basicMemberIsSentAsBasicAuthAndItsSessionOpensTheMemberDownload() {
        ApiResponse login = logIn("rsmith", "Blue-Harbor-7");
        assertTrue(login.hasAuthentication());
        assertTrue(client.basicAuth.startsWith("Basic "));
        assertNull(client.accessToken);

        Pair<Boolean, ?> download = memberDownload("50027");
        assertTrue(download.first);
        // A success flag alone is not enough: the answer must also carry a non-empty screens
        // array.
        assertTrue(((JSONObject) download.second).optJSONArray("screens").length() > 0);
    }

    @Test
    public void bearerMemberIsSentAsBearerTokenWithItsRefreshToken() {
        logIn("jdoe", "Sunny-Day-42");
        assertNull(client.basicAuth);
        assertTrue(client.accessToken != null && !client.accessToken.isEmpty());
        assertTrue(client.refreshToken != null && !client.refreshToken.isEmpty());

        assertTrue(memberDownload("50012").first);
        // Another member's download is refused for this token.
        Pair<Boolean, ?> other = memberDownload("50027");
        assertFalse(other.first);
        // On failure, second holds an ApiCallback whose code is the HTTP status: 403 here for a
        // valid token used on another member, and 401 when there is no session.
        assertEquals(403, ((ApiCallback) other.second).code);
    }

    @Test
    public void failedAnswerGivesItsStatusAndTheServersMessage() {
        // No login happens in this test, so the download goes without credentials and fails with
        // 401.
        Pair<Boolean, ?> noSession = memberDownload("50012");
        assertFalse(noSession.first);
        ApiCallback callback = (ApiCallback) noSession.second;
        assertEquals(401, callback.code);
        assertFalse(callback.message.isEmpty());

        // GET with null params is accepted; an unknown path gives 404 in the callback instead of
        // throwing.
        Pair<Boolean, ?> unknown = client.makeApiCall(ApiClient.HttpMethod.GET, "no/such/path", null, false);
        assertEquals(404, ((ApiCallback) unknown.second).code);
    }

    @Test
    public void wrongPasswordIsAnErrorCodeMappedToItsMessage() {
        // The wrong password still comes back as a successful call. The error sits in
        // response_data.authentication, and parseErrorResponse maps it to code 3 with its message.
        JSONObject authentication = postLogin("rsmith", "wrong").optJSONObject("response_data").optJSONObject("authentication");
        Pair<Integer, String> error = ApiClient.parseErrorResponse(authentication);
        assertEquals(3, (int) error.first);
        assertEquals("Invalid username and/or password.", error.second);
    }

    @Test
    public void errorCodesAndFlagsMapToCodeAndMessage() throws Exception {
        // How parseErrorResponse picks its code: an empty object gives -1, valid false gives 7,
        // and valid true with registered false gives 1. sdk_error_code and sdk_error_message win
        // over error_code, so 100 becomes 12 with the server's text. A response_code of 99 gives
        // the No Response message.
        assertEquals(-1, (int) ApiClient.parseErrorResponse(new JSONObject("{}")).first);
        assertEquals(7, (int) ApiClient.parseErrorResponse(new JSONObject("{\"valid\":false}")).first);
        assertEquals(1, (int) ApiClient.parseErrorResponse(new JSONObject("{\"valid\":true,\"registered\":false}")).first);
        Pair<Integer, String> sdk = ApiClient.parseErrorResponse(new JSONObject("{\"error_code\":100,\"sdk_error_code\":12,\"sdk_error_message\":\"Update the app\"}"));
        assertEquals(12, (int) sdk.first);
        assertEquals("Update the app", sdk.second);
        assertEquals("No Response", ApiClient.parseErrorResponse(new JSONObject("{\"response_code\":99}")).second);
    }

    @Test
    public void errorsListBecomesCallbacksWithCode4000() throws Exception {
        // Each string in the errors array becomes one ApiCallback in the same order, so the first
        // message is at index 0 and carries code 4000.
        ApiResponse response = new ApiResponse(null, new JSONObject().put("errors", new JSONArray().put("Card declined").put("Try later")));
        assertTrue(response.hasErrors());
        assertEquals(4000, response.errors.get(0).code);
        assertEquals("Card declined", response.errors.get(0).message);
        assertEquals("Try later", response.errors.get(1).message);
    }
}
