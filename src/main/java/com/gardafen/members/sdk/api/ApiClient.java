/*
 * Wraps an OkHttp client as a process-wide singleton that talks JSON to one server, holding the
 * base URL, the request token and whatever credentials the last login left, and restoring those
 * from local storage when it is built. makeApiCall is the central path: it resolves a relative
 * path against baseUrl, gets its headers from buildRequest and addAuthHeaders, sends params as a
 * query string or a JSON body, runs the call synchronously, and returns a Pair whose first element
 * marks success and whose second holds a JSONObject, JSONArray, FileAttachment or ApiCallback.
 * Login responses pass through handleLoginResponse, which keeps one credential form in memory and,
 * except for a bare jwt, in storage; clearSession and reset remove them. The search helpers cancel
 * the previous call of their kind before starting another, and they report server error codes,
 * decoded by parseErrorResponse, on the UI thread. Every network method blocks on Call.execute, so
 * callers have to run them off the main thread.
 */
package com.gardafen.members.sdk.api;

import android.content.Context;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkConfig;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.AuthData;
import com.gardafen.members.sdk.data.CredentialsRecord;
import com.gardafen.members.sdk.data.PhotoRequestBody;
import com.gardafen.members.sdk.data.PhotoUpload;
import com.gardafen.members.sdk.data.SsoAuthentication;
import com.gardafen.members.sdk.data.TokenRecord;
import com.gardafen.members.sdk.data.User;

import okio.BufferedSink;
import okio.Okio;

import app.util.StringUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.res.BoolResources;
import app.res.CertificatePins;
import app.res.StringIds;

import okhttp3.Credentials;
import http.CachePolicy;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.Headers;
import okhttp3.Request;

import instrumentation.HttpInstrumentation;

import json.JsonUtils;

import app.util.DebugLog;
import app.ui.EventCategory;
import app.ui.JsonConverter;
import app.ui.SdkUtils;
import app.ui.TranslationLoader;

public final class ApiClient {
    /**
     * Used for every JSON body this class posts; multipart uploads build their own body type.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Read only by the constructor: when true, baseUrl is taken as a region marker, where "eu"
     * picks the EU resource and any other value picks the US one.
     */
    public static boolean euRegionEnabled = false;
    /**
     * Static, so resolveUrl can use it without an instance; the constructor fills it in, and a
     * non-null server URL from SdkConfig overrides whatever was chosen.
     */
    public static String baseUrl = null;

    /**
     * Static and set only when the singleton is first built; when non-null it is sent as a
     * request-token header on every request.
     */
    public static String requestToken;

    /**
     * Set only by saveJwtSession and kept in memory only, so it is gone after the process
     * restarts.
     */
    public Authentication jwtToken;
    /**
     * SSO blob from the login response; addAuthHeaders sends it as JSON text in the
     * authentication-sso header.
     */
    public JSONObject authenticationSso;
    /**
     * The login response's "data" object, sent as JSON text in the authentication-data header.
     */
    public JSONObject authenticationData;

    public enum HttpMethod { GET, POST, HEAD, DELETE }

    private Context context;

    /**
     * Replaced in the constructor by a copy that carries the timeouts and, when enabled, the
     * certificate pins.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private static ApiClient instance;
    /**
     * Set only when a caller passes setCancellableCall, so it can cancel that particular call
     * itself.
     */
    public Call cancellableCall;
    /**
     * The most recent call from makeApiCall; cancel() aborts only this one.
     */
    private Call currentCall;
    /**
     * The three search calls are remembered by URL so that a new search of the same kind can
     * cancel the one still in flight.
     */
    private Call registrationsCall;
    private Call drugSearchCall;
    private Call allergySearchCall;

    /**
     * Only one of basicAuth, accessToken and jwtToken is normally set, because every save method
     * first calls clearSession.
     */
    public String basicAuth = null;
    public String accessToken = null;
    public String refreshToken = null;

    private ApiClient(Context context, String requestToken) {
        this.context = context;
        ApiClient.requestToken = requestToken;
        // With the EU switch on, a null baseUrl falls through to the US resource, since only the
        // exact value "eu" selects the EU one.
        if (euRegionEnabled) {
            if (baseUrl != null && ApiClient.baseUrl.equals("eu")){
                ApiClient.baseUrl = context.getResources().getString(StringIds.api_base_eu);
            } else {
                ApiClient.baseUrl = context.getResources().getString(StringIds.api_base_us);
            }
        } else if (baseUrl == null) {
            ApiClient.baseUrl = context.getResources().getString(StringIds.api_base_us_prod);
        }

        String sdkBaseUrl = SdkConfig.Companion.getInstance().getServerUrl();
        if(sdkBaseUrl != null) {
            baseUrl = sdkBaseUrl;
        }

        // The same value serves as the connect, read and write timeout: 60 seconds when the
        // boolean resource is true, 120 otherwise.
        int connectTimeout = context.getResources().getBoolean(BoolResources.is_use_http_client) ? 60 : 120;

        OkHttpClient.Builder builder = httpClient.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(connectTimeout, TimeUnit.SECONDS)
                .writeTimeout(connectTimeout, TimeUnit.SECONDS);

        boolean isSslPinningEnabled = context.getResources().getBoolean(BoolResources.enable_ssl_certificate_pinning);
        if (isSslPinningEnabled) {
            try {
                // Pins are bound to the host of baseUrl alone, so requests to any other host are
                // not pinned.
                String url = HttpUrl.get(ApiClient.baseUrl).host();
                CertificatePinner.Builder certificatePinner = new CertificatePinner.Builder();
                for (String pin : CertificatePins.SHA256_PINS) {
                    certificatePinner.add(url, pin);
                }
                builder.certificatePinner(certificatePinner.build());
            } catch (Exception ignored) {
            }

        }

        httpClient = builder.build();

        // A stored CredentialsRecord takes precedence; the TokenRecord is read only when there are
        // no usable basic credentials, so the two never load together.
        if (!SdkUtils.isStorageDisabled()) {
            CredentialsRecord credRecord = new Select().from(CredentialsRecord.class).executeSingle();
            if (credRecord != null && credRecord.user != null && credRecord.password != null) {
                basicAuth = Credentials.basic(credRecord.user, credRecord.password);
                // An empty stored refresh token counts as absent, which matches saveCredentials
                // writing "" when the response carries none.
                if (credRecord.refreshToken != null && !credRecord.refreshToken.isEmpty()) {
                    refreshToken = credRecord.refreshToken;
                }
            } else {
                TokenRecord tokenRecord = new Select().from(TokenRecord.class).executeSingle();
                if (tokenRecord != null) {
                    accessToken = tokenRecord.accessToken;
                    refreshToken = tokenRecord.refreshToken;
                }
            }
        }

        // These read through the screen manager and are not guarded by the storage-disabled check.
        loadAuthentication();
        loadAuthData();
    }

    /**
     * Every request made through makeApiCall carries the request token (when one is set), the app header and
     * whatever credentials are currently held.
     */
    private Request.Builder buildRequest() {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.cacheControl(CachePolicy.API_REQUESTS);
        requestBuilder.addHeader("Accept", "application/json");
        if (requestToken != null) {
            requestBuilder.addHeader("Gardafen-API-Request-Token", requestToken);
        }
        requestBuilder.addHeader("Mobile-APP-Request", SdkUtils.mobileAppRequestHeader(context));
        addAuthHeaders(requestBuilder);
        return requestBuilder;
    }

    /**
     * Each credential that is set adds its own header with addHeader, in the order basic, OAuth
     * access token, refresh token, jwt, SSO blob, auth data.
     */
    private void addAuthHeaders(Request.Builder requestBuilder) {
        if (basicAuth != null) {
            DebugLog.logInfo(this , " http auth : [redacted]");
            requestBuilder.addHeader("Authorization", basicAuth);
        }
        if (accessToken != null) {
            DebugLog.logInfo(this , " oauth access token: [redacted]");
            DebugLog.logInfo(this , " oauth refresh token: " + (refreshToken != null ? "[redacted]" : "null"));
            requestBuilder.addHeader("Authorization", "Bearer " + accessToken);
        }
        if (refreshToken != null) {
            requestBuilder.addHeader("oauth-refresh-token", refreshToken);
        }
        if (jwtToken != null && jwtToken.jwt != null) {
            DebugLog.logInfo(this , " jwt auth : [redacted]");
            requestBuilder.addHeader("Authorization", "Bearer " + jwtToken.jwt);
        }
        if (authenticationSso != null) {
            requestBuilder.addHeader("authentication-sso", authenticationSso instanceof JSONObject ? JsonUtils.toJsonString(authenticationSso) : authenticationSso.toString());
        }
        if (authenticationData != null) {
            requestBuilder.addHeader("authentication-data", authenticationData instanceof JSONObject ? JsonUtils.toJsonString(authenticationData) : authenticationData.toString());
        }
    }

    public static String resolveUrl(String relUrl){
        if(!relUrl.toLowerCase().startsWith("https") && !relUrl.toLowerCase().startsWith("http")) {
            if (!baseUrl.endsWith("/") && !relUrl.startsWith("/")) {
                return baseUrl + "/" + relUrl;
            } else if (baseUrl.endsWith("/") && relUrl.startsWith("/")) {
                return StringUtils.removeSuffix(baseUrl, "/") + relUrl;
            } else {
                return baseUrl + relUrl;
            }
        }

        return relUrl;
    }

    /**
     * The first call fixes the context and request token; later calls return the same instance and
     * ignore both arguments.
     */
    public static synchronized ApiClient getInstance(Context context, String requestToken) {
        if (instance == null) {
            instance = new ApiClient(context, requestToken);
        }
        return instance;
    }

    /**
     * Returns the non-empty "error" string of a JSONObject result and null for anything else,
     * including JSONArray, FileAttachment and ApiCallback payloads and a missing or empty "error".
     */
    public static String extractErrorMessage(Pair<Boolean, ?> apiResult) {
        Object data = apiResult.second;
        if (data != null && data instanceof JSONObject) {
            JSONObject dataJSON = (JSONObject) data;
            String error = dataJSON.optString("error");
            if (!error.isEmpty()) {
                return error;
            }
        }
        return null;
    }

    /**
     * Returns (code, message), where -1 means no error was found; "error_code" is tried first and
     * "response_code" second, and 0 stays when neither can be read as an int.
     */
    public static Pair<Integer, String> parseErrorResponse(JSONObject jsonResult) {
        int code = 0;
        try {
            code = jsonResult.getInt("error_code");
        } catch (JSONException ex1) {
            try {
                code = jsonResult.getInt("response_code");
            } catch (Exception ignored) {
            }
        }

        String message = "";
        switch (code) {
            // With no code, only the "valid"/"registered" flags mark an error: {"valid":false}
            // gives (7, "Member Not Valid") and {"valid":true,"registered":false} gives (1,
            // "Member not registered"); a body with neither flag, such as {}, ends as (-1, "").
            case 0:
                if (jsonResult.has("valid") && !jsonResult.optBoolean("valid")) {
                    message = "Member Not Valid";
                    code = 7;
                } else if (jsonResult.has("valid") && jsonResult.optBoolean("valid")) {
                    if (jsonResult.has("registered") && !jsonResult.optBoolean("registered")) {
                        message = "Member not registered";
                        code = 1;
                    }
                }
                break;
            case 3:
                message = "Invalid username and/or password.";
                break;
            case 6:
                message = "Account Locked.\n\n Maximum login attempts exceeded. " +
                        "Your account has been locked for 30 minutes.\n\n If you need your account unlocked, " +
                        "please call " + SdkTracker.appTheme.getSupportPhoneNumber() + ".";
                break;
            case 7:
                message = "WARNING.\n\n Invalid username and/or password." +
                        "You will have one more chance to log in before account is locked. \n\n " +
                        "If you have forgotten your password, use the Reset Password button.";
                break;
            case 22:
                message = "Not Eligible for Registration.";
                // The fixed text is the fallback, used only when the response has no readable
                // "message".
                try {
                    message = jsonResult.getString("message");
                } catch (Exception ignored) {
                }
                break;
            case 5:
                message = "Record not found.";
                break;
            case 2:
                message = "Some required fields were not passed.";
                try {
                    message = jsonResult.getString("message");
                } catch (Exception ignored) {
                }
                break;
            case 1:
                message = "The authentication token passed is not valid.";
                break;
            case 4:
                message = "Can't Register Minor.";
                break;
            case 20:
                message = "Access Denied.";
                break;
            case 21:
                message = "Login Expired.";
                break;
            case 23:
                message = "We were unable to process your registration. Please contact the Call Center at " + SdkTracker.appTheme.getSupportPhoneNumber() + ".";
                break;
            case 24:
                message = "We were unable to process your unregister request. Please contact the Call Center at " + SdkTracker.appTheme.getSupportPhoneNumber() + ".";
                break;
            case 25:
                message = "Action Failed.";
                break;
            // The SDK code and message replace the generic ones; a 100 without "sdk_error_message"
            // keeps an empty message and so comes back as -1 below.
            case 100:
                code = 9;
                if (jsonResult.has("sdk_error_code")) {
                    code = jsonResult.optInt("sdk_error_code");
                }

                if (jsonResult.has("sdk_error_message")) {
                    message = jsonResult.optString("sdk_error_message");
                }
                break;
            case 500:
                message = "Uncaught Exception - internal error.";
                break;
            case -1:
                break;
            // Any code not listed, say 42, gives "No Response" and keeps the code.
            default:
                message = "No Response";
                break;
        }

        // An empty message always means "no error", whatever code was read; callers test for -1.
        if (message.isEmpty()) {
            code = -1;
        }

        return new Pair<>(code, message);
    }

    /**
     * Swaps only the last match, for example ("png", "jpg", "scan.png") gives "scan.jpg"; the
     * string comes back unchanged when there is no match.
     */
    public static String replaceLastOccurrence(String oldString, String newString, String inString) {
        int i = inString.lastIndexOf(oldString);
        if (i == -1) {
            return inString;
        }
        String newInString = inString.substring(0, i);
        newInString += newString;
        newInString += inString.substring(i + oldString.length());
        return newInString;
    }

    /**
     * Forgets everything tied to the current server, for a switch to another one: the call in
     * flight is cancelled, and every credential, the SSO and auth-data blobs included, is cleared
     * in memory and in storage.
     */
    public void reset() {
        cancel();
        clearSession();
        authenticationSso = null;
        authenticationData = null;
        if (!SdkUtils.isStorageDisabled()) {
            SdkTracker.screenManager.clearSsoAuthentication();
            SdkTracker.screenManager.clearAuthData();
        }
    }

    /* Calls */
    public void cancel () {
        if (currentCall != null) {
            currentCall.cancel();
        }
    }

    /**
     * Returns the parsed body on 200 and null on any other status, on any exception, or at once
     * for an empty id; the URL is joined to baseUrl directly instead of through resolveUrl.
     */
    public JSONObject getConsultStatus(String consultationId) {
        DebugLog.logInfo(this , " getConsultStatus: " + consultationId);

        if (consultationId.isEmpty()) {
            return null;
        }

        try {
            Request.Builder requestBuilder = buildRequest();

            JSONObject requestBody = new JSONObject();
            requestBody.put("consultation_id", consultationId);
            requestBuilder.post(RequestBody.create(JSON_MEDIA_TYPE, JsonUtils.toJsonString(requestBody)));
            requestBuilder.addHeader("Content-Type", "application/json");
            requestBuilder.url(baseUrl + "/consult_status");
            Request request = HttpInstrumentation.build(requestBuilder);
            Call call = HttpInstrumentation.newCall(httpClient, request);
            // This call is not stored in currentCall, so cancel() does not reach it.
            Response response = call.execute();

            int code = response.code();
            if (code == 200) {
                return new JSONObject(response.body().string());
            }

            DebugLog.logError(this , " getConsultStatus Code: " + code);
        } catch (Exception ex) {
            DebugLog.logError(this , " getConsultStatus Exception: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Returns (true, body) only when the call succeeds and parseErrorResponse finds no error code;
     * a server error is also shown on the UI thread, and a failed call is not.
     */
    public Pair<Boolean, JSONObject> searchRegistrations(MainActivity activity, String term) {
        // A fresh search aborts the previous registration search; that call then fails inside
        // makeApiCall with an empty message.
        if (registrationsCall != null && !registrationsCall.isCanceled()) {
            registrationsCall.cancel();
        }

        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("term", term);
        Pair<Boolean, ?> apiResp =  makeApiCall(HttpMethod.GET, "registrations_search", paramMap, false);
        if (apiResp.first) {
            // The success payload is cast to JSONObject, so this path expects an object body, not
            // an array.
            final Pair<Integer, String> errResult = parseErrorResponse((JSONObject)apiResp.second);
            final int errCode = errResult.first;
            if (errCode != -1) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.showError(errResult.second);
                        SdkTracker.trackingEnabled = true;
                    }
                });

                return new Pair<>(false, null);
            }

            return new Pair<>(true, (JSONObject)apiResp.second);
        }
        return new Pair<>(false, null);
    }

    /**
     * Returns (true, JSONObject | JSONArray | FileAttachment) on HTTP 200 with a body that can be
     * read, and otherwise (false, ApiCallback) carrying the HTTP status or 500.
     */
    public Pair<Boolean, ?> makeApiCall(HttpMethod httpMethod,
                                        String relUrl,
                                        HashMap<String, Object> params,
                                        boolean setCancellableCall) {
        // Token refreshes leave the last-activity time unchanged; every other call updates it.
        if (!relUrl.equals("authentication/token_refresh")) {
            SdkTracker.lastEventTime = System.currentTimeMillis();
        }
        // Only logs a missing or empty member_id on consult requests; the request is still sent.
        if (SdkTracker.appTheme != null && relUrl.contains("screens/request_consult/new") && params != null) {
            Object param = params.get("member_id");
            if (param == null) {
                SdkTracker.appTheme.logException(new Exception("makeApiCall: no member_id"));
            } else if (param.toString().isEmpty()) {
                SdkTracker.appTheme.logException(new Exception("makeApiCall, member_id empty"));
            }
        }

        Call call = null;
        try {
            String url = resolveUrl(relUrl);

            Request.Builder requestBuilder = buildRequest();
            switch (httpMethod) {
                case GET:
                    requestBuilder.get();
                    break;
                case HEAD:
                    requestBuilder.head();
                    break;
                case DELETE:
                    requestBuilder.delete();
                    break;
                default:
                    break;
            }

            // Here the params end up in the query string and encodeParams empties the caller's
            // map; a null map adds no "?" at all.
            if (httpMethod == HttpMethod.GET || httpMethod == HttpMethod.HEAD || httpMethod == HttpMethod.DELETE) {
                if (params != null) {
                    url += "?" + encodeParams(params);
                }
            } else {

                // POST is the default branch, and it also adds "user_data" to the caller's map
                // when a user with data is present.
                if (params == null) {
                    params = new HashMap<>();
                }

                User user = SdkTracker.screenManager.getUser();
                if (user != null && user.data != null) {
                    params.put("user_data", user.data);
                }

                JSONObject jsonData = JsonConverter.toJson(params);
                String body = jsonData.toString();
                RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, body);
                DebugLog.logInfo(this , " POST body: " + body);
                requestBuilder.post(requestBody);
                requestBuilder.addHeader("Content-Type", "application/json");
            }


            DebugLog.logInfo(this , " url: " + url);
            requestBuilder.url(url);

            Request request = HttpInstrumentation.build(requestBuilder);
            DebugLog.logInfo(this , "headers: " + request.headers().names());

            call = HttpInstrumentation.newCall(httpClient, request);

            // Matched by exact string, so the allergy search is only tracked when relUrl has its
            // leading slash and the drug search when it has none.
            if (relUrl.equals("registrations_search")) {
                registrationsCall = call;
            } else if (relUrl.equals("ehr/drug_search")) {
                drugSearchCall = call;
            } else if (relUrl.equals("/ehr/allergy_search_v2")) {
                allergySearchCall = call;
            }

            if (setCancellableCall) {
                cancellableCall = call;
            }
            currentCall = call;
            Response response = call.execute();
            DebugLog.logInfo(this , " code: " + response.code());
            if (response.code() == 200) {
                try {
                    // A body whose content type is a supported file type is written to disk
                    // instead of parsed; a missing content type throws here and ends as the 500
                    // result below.
                    if (FileAttachment.FileType.isSupportedMimeType(response.body().contentType().toString())) {
                        return saveDownloadedFile(response.body());
                    } else {
                        String bodyResponse = response.body().string();
                        DebugLog.logInfo(this , " response: " + bodyResponse);
                        try {
                            // The body is tried as an object first and then as an array; if
                            // neither parses, the JSONException from the array attempt gives the
                            // 500 result.
                            JSONObject jObject = new JSONObject(bodyResponse);
                            return new Pair<>(true, jObject);
                        } catch (JSONException e) {
                            JSONArray array = new JSONArray(bodyResponse);
                            return new Pair<>(true, array);
                        }
                    }
                } catch (Exception responseEx) {
                    DebugLog.logError(this , " response exception: " + responseEx.getMessage());
                    return new Pair<>(false, new ApiCallback(500, TranslationLoader.genericErrorMessage()));
                }
            } else {
                // The generic text is kept only when the body cannot be read or is not JSON; a
                // JSON body without "error" yields an empty message, because optString returns "".
                String errorMessage = TranslationLoader.genericErrorMessage();
                try {
                    String bodyResponse = response.body().string();
                    DebugLog.logInfo(this , " response: " + bodyResponse);

                    SdkTracker.appTheme.logEvent(EventCategory.NETWORK, "makeApiCall for url: " + relUrl + " error code: " + response.code() + ", response: " + bodyResponse);

                    JSONObject responseJSON = new JSONObject(bodyResponse);
                    errorMessage = responseJSON.optString("error");
                } catch (Exception ignored) {

                }

                return new Pair<>(false, new ApiCallback(response.code(), errorMessage));
            }

        } catch (SSLPeerUnverifiedException sslEx) {
            // A pinning failure is also passed to the live MainActivity, if there is one, before
            // the generic 500 result.
            MainActivity ma = MainActivity.instance;
            if (ma != null) {
                ma.onCertificatePinningFailure();
            }
            DebugLog.logError(this , " api call exception: " + sslEx.getClass() + " : " + sslEx.getMessage());

            return new Pair<>(false, new ApiCallback(500, TranslationLoader.genericErrorMessage()));
        } catch (Exception ex) {
            DebugLog.logError(this , " api call exception: " + ex.getClass() + " : " + ex.getMessage());

            // A call cancelled through cancel() or a newer search ends here with an empty message,
            // while other failures carry the generic text.
            return new Pair<>(false, new ApiCallback(500, (call != null && call.isCanceled() ? "" : TranslationLoader.genericErrorMessage())));
        }
    }

    /* Login */
    public void handleLoginResponse(JSONObject jsonData) {
        if (jsonData.has("jwt_token") && jsonData.has("refresh_token")) {
            saveTokens(jsonData);
        } else if (jsonData.has("jwt_token")) {
            saveJwtSession(jsonData);
        } else  if (jsonData.has("person_id") || (jsonData.has("client_id") && jsonData.has("client_token"))) {
            saveCredentials(jsonData);
        }
        // These run for every response; one without "authentication_sso" or "data" sets the
        // in-memory field to null but leaves the stored copy in place.
        saveAuthenticationSso(jsonData);
        saveUserData(jsonData);
    }

    /**
     * clearSession runs first, so the basic credentials and refresh token from this response are
     * all that remain afterwards.
     */
    public void saveCredentials(JSONObject jsonData) {
        clearSession();
        String personId = jsonData.optString("person_id");
        String token = jsonData.optString("authentication_token");
        String ddc = jsonData.optString("two_factor_token");
        String client_id = jsonData.optString("client_id");
        String client_token = jsonData.optString("client_token");
        String refresh_token = jsonData.optString("client_refresh_token");

        // When both client values are present they replace person_id and the authentication token
        // as the basic-auth user and password.
        if (!client_id.isEmpty() && !client_token.isEmpty()) {
            personId = client_id;
            token = client_token;
        }

        final List<CredentialsRecord> credentialsRecords = SdkUtils.isStorageDisabled() ? null : new Select()
                .from(CredentialsRecord.class)
                .execute();
        // The first stored row is reused when one exists, so storage keeps a single credentials
        // row.
        CredentialsRecord credentialsRecord = (credentialsRecords != null && credentialsRecords.size() != 0) ? credentialsRecords.get(0) : new CredentialsRecord();
        basicAuth = Credentials.basic(personId, token);
        // The in-memory refresh token is only set when non-empty, yet the record always receives
        // the value, possibly "", which the constructor treats as absent.
        if (!refresh_token.isEmpty()) {
            refreshToken = refresh_token;
        }
        credentialsRecord.user = personId;
        credentialsRecord.password = token;
        credentialsRecord.refreshToken = refresh_token;
        // The two-factor token is written only when the response carries one, so a reused record
        // keeps its earlier value.
        if (!ddc.isEmpty()) {
            credentialsRecord.twoFactorToken = ddc;
        }
        if (!SdkUtils.isStorageDisabled()) {
            credentialsRecord.save();
        }
    }

    /**
     * Reached from handleLoginResponse only when both keys are present; a caller that omits one
     * gets "" from optString.
     */
    public void saveTokens(JSONObject jsonData) {
        clearSession();

        accessToken = jsonData.optString("jwt_token");
        refreshToken = jsonData.optString("refresh_token");

        TokenRecord tokenRecord = new TokenRecord();
        tokenRecord.accessToken = accessToken;
        tokenRecord.refreshToken = refreshToken;
        if (!SdkUtils.isStorageDisabled()) {
            // Removing stored basic credentials matters because the constructor prefers them over
            // the token record on the next start.
            SdkTracker.screenManager.clearCredentials();
            tokenRecord.save();
        }
    }

    /**
     * Replaces the stored auth data only when the response has a "data" object.
     */
    private void saveUserData(JSONObject jsonData) {
        authenticationData = jsonData.optJSONObject("data");
        if (authenticationData != null) {
            SdkTracker.screenManager.clearAuthData();
            SdkTracker.screenManager.saveAuthData(authenticationData);
        }
    }

    /**
     * A stored value that is not valid JSON is ignored and authenticationData stays as it was.
     */
    private void loadAuthData() {
        AuthData authDataRecord = SdkTracker.screenManager.getAuthData();
        if (authDataRecord != null && authDataRecord.authData != null) {
            try {
                authenticationData = new JSONObject(authDataRecord.authData);
            } catch (JSONException ignored) {
            }
        }
    }

    private void loadAuthentication() {
        SsoAuthentication ssoAuthRecord = SdkTracker.screenManager.getSsoAuthentication();
        if (ssoAuthRecord != null && ssoAuthRecord.authentication != null) {
            try {
                authenticationSso = new JSONObject(ssoAuthRecord.authentication);
            } catch (JSONException ignored) {
            }
        }
    }

    private void saveAuthenticationSso(JSONObject jsonData) {
        authenticationSso = jsonData.optJSONObject("authentication_sso");
        if (authenticationSso != null) {
            SdkTracker.screenManager.clearSsoAuthentication();
            SdkTracker.screenManager.saveSsoAuthentication(authenticationSso);
        }
    }

    /**
     * Nothing is written to storage here, unlike saveTokens and saveCredentials.
     */
    private void saveJwtSession(JSONObject jsonData) {
        clearSession();
        jwtToken = new Authentication(jsonData);
    }

    /**
     * Leaves the SSO and auth-data blobs alone; reset clears those as well.
     */
    public void clearSession() {
        jwtToken = null;
        accessToken = null;
        refreshToken = null;
        basicAuth = null;
        if (!SdkUtils.isStorageDisabled()) {
            SdkTracker.screenManager.clearCredentials();
        }
    }

    /**
     * The file name is a fixed base plus an extension from the MIME type, so each download of a
     * given type overwrites the one before; an empty file counts as a failure.
     */
    private Pair<Boolean, ?> saveDownloadedFile(ResponseBody body) {
        try {
            String mimeType = body.contentType().toString();
            String fileType = FileAttachment.resolveFileType(mimeType);
            // A MIME type that passed isSupportedMimeType but has no extension mapping is logged
            // and reported as a failed download.
            if (fileType == null) {
                SdkTracker.appTheme.logException(new Exception("Unsupported file type downloaded: " + mimeType));
                return new Pair<>(false, new ApiCallback(500, "Failed to download file"));
            }
            File file = new File(SdkUtils.downloadDirectory(context), "acmehealth" + "." + fileType);
            BufferedSink sink = Okio.buffer(Okio.sink(file));
            sink.writeAll(body.source());
            sink.close();
            if (file.exists() && file.length() != 0) {
                return new Pair<>(true, new FileAttachment(file, mimeType));
            } else {
                return new Pair<>(false, new ApiCallback(500, "Failed to download file"));
            }
        } catch (Exception e) {
            return new Pair<>(false, new ApiCallback(500, "Failed to write file to disk"));
        }
    }

    // Builds the query string; the entries are removed from the given map as they are encoded.
    private String encodeParams(HashMap<String, ?> paramsMap) throws Exception{
        // The pair order follows HashMap iteration, so it is not fixed; only values are
        // URL-encoded, for example {"term":"a b"} gives "term=a+b".
        Iterator<? extends HashMap.Entry<String, ?>> iterator = paramsMap.entrySet().iterator();
        String params = "";
        while (iterator.hasNext()) {
            HashMap.Entry currentEntry = iterator.next();
            String keyValue = currentEntry.getKey() + "=" + URLEncoder.encode(currentEntry.getValue().toString(), "UTF-8");
            if (params.isEmpty()) {
                params += keyValue;
            } else {
                params += "&" + keyValue;
            }
            iterator.remove();
        }
        return params;
    }

    /**
     * Returns (query, body) on success and (null, null) on any failure, so the result comes back
     * tagged with the term it answers.
     */
    public Pair<String, JSONObject> searchEhr(MainActivity activity, String query, String relUrl) {
        // Only the allergy and drug searches cancel a previous call; any other relUrl runs without
        // cancelling anything.
        if (relUrl.equals("/ehr/allergy_search_v2") && allergySearchCall != null && !allergySearchCall.isCanceled()) {
            allergySearchCall.cancel();
        } else if (relUrl.equals("ehr/drug_search")) {
            if (drugSearchCall != null && !drugSearchCall.isCanceled()) {
                drugSearchCall.cancel();
            }
        }

        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("term", query);
        Pair<Boolean, ?> apiResp = makeApiCall(ApiClient.HttpMethod.GET, relUrl, paramMap, false);
        if (apiResp.first) {
            final Pair<Integer, String> errResult = parseErrorResponse((JSONObject)apiResp.second);
            final int errCode = errResult.first;
            if (errCode != -1) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.showError(errResult.second);
                    }
                });

                return new Pair<>(null, null);
            }

            return new Pair<>(query, (JSONObject)apiResp.second);
        }
        return new Pair<>(null, null);
    }

    /**
     * Uploads one photo as a multipart form; the caller's params go into the part's
     * Content-Disposition header, not into separate form fields, and the map loses the two
     * required keys on the way.
     */
    public Pair<Boolean, ?> makeMultiPartApiCall(String url,
                                                 PhotoUpload photo,
                                                 HashMap<String, ?> params,
                                                 PhotoRequestBody.ProgressListener listener) {
        try {
            String tempUrl = ApiClient.resolveUrl(url);
            DebugLog.logInfo(this , " makeMultiPartApiCall, url: " + url + " ,params: " + params);
            MultipartBody.Builder builder = new MultipartBody.Builder("AcmehealthMultiPartBoundary").setType(MultipartBody.FORM);

            // The ":nopm:" marker is dropped, and a ".png" name is lowercased with its last "png"
            // turned into "jpg", so "Scan.PNG" becomes "scan.jpg".
            String filename = photo.uploadFilename.replace(":nopm:", "");
            if (filename.toLowerCase().endsWith(".png")) {
                filename = ApiClient.replaceLastOccurrence("png", "jpg", filename.toLowerCase());
            }
            StringBuilder fileParams = new StringBuilder();
            fileParams.append("form-data");
            fileParams.append("; name=");
            fileParams.append(photo.title);
            fileParams.append("; filename=\"");
            fileParams.append(filename);
            fileParams.append("\"");


            // The two required keys are written first, in this order, and then removed so that the
            // loop below does not write them again; keys that are absent are skipped.
            String[] requiredParams = {"attachment_type_cd", "member_id"};
            if (params != null) {
                for (int index = 0; index < requiredParams.length; index++) {
                    String param = requiredParams[index];
                    if (params.containsKey(param)) {
                        fileParams.append("; ");
                        fileParams.append(param);
                        fileParams.append("=");
                        fileParams.append(params.get(param));
                    }
                    params.remove(param);
                }

            }

            if (params != null) {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    fileParams.append("; ");
                    fileParams.append(entry.getKey());
                    fileParams.append("=");
                    fileParams.append(entry.getValue());
                }
            }

            // The whole form is this single part, streamed by PhotoRequestBody with progress
            // reported to the listener.
            builder.addPart(new Headers.Builder().add("Content-Disposition", fileParams.toString()).build(), new PhotoRequestBody(context, photo, listener));

            // Built apart from buildRequest, so this request has no cache-control setting, but it
            // carries the same request-token, app and auth headers; the photo's uuid is set as the
            // request tag.
            Request.Builder requestBuilder = new Request.Builder()
                    .addHeader("Accept", "application/json,text/plain")
                    .addHeader("Accept-Language", "en-us")
                    .addHeader("Proxy-Connection", "keep-alive")
                    .addHeader("Mobile-APP-Request", SdkUtils.mobileAppRequestHeader(context))
                    .tag(photo.uuid)
                    .url(tempUrl).post(builder.build());
            if (requestToken != null) {
                requestBuilder.addHeader("Gardafen-API-Request-Token", requestToken);
            }

            addAuthHeaders(requestBuilder);
            Request request;
            if (requestBuilder instanceof  Request.Builder) {
                request = HttpInstrumentation.build(requestBuilder);
            } else {
                request = requestBuilder.build();
            }

            DebugLog.logInfo(this , " url: " + tempUrl);

            // Not stored in currentCall, so cancel() does not stop an upload.
            Call call = HttpInstrumentation.newCall(httpClient, request);
            Response response = call.execute();
            DebugLog.logInfo(this , " code: " + response.code());
            if (response.code() == 200) {
                try {
                    String bodyResponse = response.body().string();
                    DebugLog.logInfo(this , " response: " + bodyResponse);

                    JSONObject jsonObject = new JSONObject(bodyResponse);
                    // A 200 body can still be an error: "status" equal to "error" fails; without
                    // "status", a non-empty "errors" fails; without either, a non-null "error"
                    // fails; with none of them it succeeds. For example {"errors":[]} succeeds and
                    // {"error":"bad"} fails, and both results return the parsed object.
                    boolean isErrorResponse = true;
                    try {
                        isErrorResponse = "error".equals(jsonObject.getString("status"));
                    } catch (JSONException e) {
                        try {
                            String errors = jsonObject.getString("errors");
                            isErrorResponse = !"null".equals(errors) && !"[]".equals(errors);
                        } catch (JSONException ex2) {
                            try {
                                String error = jsonObject.getString("error");
                                isErrorResponse = !"null".equals(error);
                            } catch (JSONException ex3) {
                                isErrorResponse = false;
                            }
                        }
                    }
                    return new Pair<>((isErrorResponse ? false : true), (JSONObject)jsonObject);
                } catch (Exception responseEx) {
                    DebugLog.logError(this , " response exception: " + responseEx.getMessage());
                    return new Pair<>(false, new ApiCallback(500, TranslationLoader.genericErrorMessage()));
                }
            } else {
                // As in makeApiCall, a JSON error body without "error" yields an empty message
                // rather than the generic one.
                String errorMessage = TranslationLoader.genericErrorMessage();
                try {
                    String bodyResponse = response.body().string();
                    DebugLog.logInfo(this  , " response: " + bodyResponse);

                    JSONObject responseJSON = new JSONObject(bodyResponse);
                    errorMessage = responseJSON.optString("error");
                } catch (Exception ignored) {}

                return new Pair<>(false, new ApiCallback(response.code(), errorMessage));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logError(this , " api call exception: " + ex.getClass() + " : " + ex.getMessage());
            return new Pair<>(false, new ApiCallback(500, TranslationLoader.genericErrorMessage()));
        }
    }
}
