/*
 * Turns a server-supplied action description into an OAuth authorization request, launches it in a
 * Custom Tab, and converts the result into a follow-up action. The constructor reads the
 * endpoints, client settings, PKCE values and extra parameters from the action's data, then builds
 * both the request and the success action up front. startAuthorization opens the browser flow, and
 * handleAuthorizationResponse parses the intent that comes back. Any failure during construction
 * is only logged, which may leave the request or the success action null, so later steps find
 * nothing to launch or return.
 */
package app.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import androidx.browser.customtabs.CustomTabsIntent;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;

import net.openid.appauth.AuthorizationService;

import org.json.JSONObject;

import app.ui.JsonConverter;
import app.util.DebugLog;
import app.ui.PulseColors;
import app.ui.ScreenParser;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.SdkTracker;

public final class AppAuthAction {

    private Action action;
    /**
     * Action returned after a successful authorization; its data is filled with the code and state
     * on each successful response.
     */
    private Action successAction;

    private Activity activity;

    private String toolbarColor = "";
    /**
     * Built once in the constructor; stays null if building throws before the assignment.
     */
    private AuthorizationRequest authState;

    public AppAuthAction(Activity activity, Action action) {
        this.activity = activity;
        this.action = action;

        AuthorizationRequest.Builder authRequest;
        try {
            authRequest = buildRequest(buildServiceConfiguration());
            applyOptionalParams(authRequest);

            toolbarColor = action.data.optString("toolbar_color");

            authState = authRequest.build();

            // Parsed from the nested oAuth_success_action object; handleAuthorizationResponse
            // returns an action only when this is non-null.
            successAction = ScreenParser.parseStandaloneAction(action.data.optJSONObject("oAuth_success_action"));
            DebugLog.debug(this, "postAuthAction: " + this.successAction);

        } catch (Exception e) {
            DebugLog.error(this, "appAuthAction error: " + e.getMessage());
        }
    }

    private AuthorizationRequest.Builder buildRequest(AuthorizationServiceConfiguration serviceConfig) {
        String clientId = action.data.optString("client_id");
        DebugLog.debug(this, "appAuthAction, clientId: " + clientId);
        Uri redirectUri =
                Uri.parse(action.data.optString("redirect_uri"));
        DebugLog.debug(this, "appAuthAction, redirectUri: " + redirectUri);
        String responseType = action.data.optString("response_type");
        // optString yields an empty string for a missing key, so an absent or blank response_type
        // falls back to the authorization-code flow.
        if (responseType.isEmpty()) responseType = "code";
        DebugLog.debug(this, "appAuthAction, response_type: " + responseType);
        return new AuthorizationRequest.Builder(serviceConfig, clientId, responseType, redirectUri);
    }

    /**
     * The authorization endpoint comes from the action's value and the token endpoint from data; a
     * missing token_endpoint parses as an empty Uri rather than failing.
     */
    private AuthorizationServiceConfiguration buildServiceConfiguration() throws NullPointerException {
        Uri authorizeUri = Uri.parse(action.value);
        DebugLog.debug(this, "appAuthAction, authorizeUri: " + authorizeUri);
        Uri tokenUri = Uri.parse(action.data.optString("token_endpoint"));
        DebugLog.debug(this, "appAuthAction, tokenUri: " + tokenUri);
        return new AuthorizationServiceConfiguration(
                authorizeUri,
                tokenUri
        );
    }

    private void applyOptionalParams(AuthorizationRequest.Builder requestBuilder) {
        String state = action.data.optString("state");
        if (!state.isEmpty()) {
            requestBuilder.setState(state);
        }

        String codeVerifier = action.data.optString("code_verifier");
        String codeChallenge = action.data.optString("code_challenge");
        String codeChallengeMethod = action.data.optString("code_challenge_method");
        // PKCE takes one of three paths. When both challenge and method are given, the explicit
        // triple is used. Otherwise a lone verifier lets the library derive the challenge, and
        // with neither the verifier is cleared. For example, a challenge without a method skips
        // the first branch and, with no verifier, ends in the clear.
        if (!codeChallenge.isEmpty() && !codeChallengeMethod.isEmpty()) {
            DebugLog.debug(this, "appAuthAction, codeChallenge: " + codeChallenge +
                ", method: " + codeChallengeMethod);
            // A fixed placeholder verifier is used when only the challenge is supplied.
            if (codeVerifier.isEmpty()) {
                codeVerifier = "___________________________________________";
            }
            requestBuilder.setCodeVerifier(codeVerifier, codeChallenge, codeChallengeMethod);
        } else  if (!codeVerifier.isEmpty()) {
            requestBuilder.setCodeVerifier(codeVerifier);
        } else {
            // Passing null clears any verifier on the builder, so no PKCE values are attached to
            // the request.
            requestBuilder.setCodeVerifier(null);
        }

        String scope = action.data.optString("scope");
        if (!scope.isEmpty()) {
            DebugLog.debug(this, "appAuthAction, scope: " + scope);
            requestBuilder.setScope(scope);
        }

        String loginHint = action.data.optString("login_hint");
        if (!loginHint.isEmpty()) {
            DebugLog.debug(this, "appAuthAction, loginHint: " + loginHint);
            requestBuilder.setLoginHint(loginHint);
        }

        // Extra request parameters; if conversion to a map throws, they are dropped silently and
        // the request is built without them.
        JSONObject authParams = action.data.optJSONObject("auth_params");
        if (authParams != null) {
            try {
                HashMap params = JsonConverter.toMap(authParams);
                DebugLog.debug(this, "appAuthAction, params: " + params);
                requestBuilder.setAdditionalParameters(params);
            } catch (Exception ignored) {

            }
        }

    }

    public void startAuthorization() {
        try {

            var authService = new AuthorizationService(activity);

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            // Toolbar color is optional; an empty value keeps the Custom Tab default.
            if (!toolbarColor.isEmpty()) {
                builder.setToolbarColor(PulseColors.resolveColor(activity, toolbarColor));
            }
            var intent = authService.getAuthorizationRequestIntent(authState, builder.build());
            // The result comes back through the activity's result callback under this request
            // code; the intent delivered there is what handleAuthorizationResponse parses.
            activity.startActivityForResult(intent, 123321);
        } catch (Exception e) {
            DebugLog.error(this, "appAuthAction authorization error: " + e.getMessage());
        }
    }

    public Action handleAuthorizationResponse(Intent intent) {
        var response = AuthorizationResponse.fromIntent(intent);
        var exception = AuthorizationException.fromIntent(intent);
        // Success needs a parsed response, no error, and a configured success action; otherwise
        // the method falls through and returns null.
        if (response != null && exception == null && successAction != null) {

            try {

                // The same successAction instance is mutated and returned, so a later response
                // overwrites the code and state keys rather than producing a new action.
                if (successAction.data == null) {
                    successAction.data = new JSONObject();
                }
                successAction.data.put("code", response.authorizationCode);
                successAction.data.put("state", response.state);
            } catch (Exception ignored) { }

            // Server parameters beyond the standard ones are nested as a JSON object under
            // additional_params only when any are present.
            if (!response.additionalParameters.isEmpty()) {
                try {
                    successAction.data.put(
                        "additional_params",
                        JsonConverter.toJson(response.additionalParameters)
                    );
                } catch (Exception ignored) { }
            }

            return successAction;

        }

        // Errors are both logged and reported to the tracker; a response without an exception but
        // with no success action just returns null.
        if (exception != null) {
            DebugLog.error(this, "appAuth authorization exception: " + exception.toString());
            SdkTracker.appTheme.logException(new Exception(exception));
        }

        return null;
    }
}
