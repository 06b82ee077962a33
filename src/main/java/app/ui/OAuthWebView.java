/*
 * Signs in through a web login page inside a hidden 0×0 WebView. It fills in the stored
 * credentials by injected JavaScript and extracts access and refresh tokens from the URL fragment
 * of the final page. The constructor validates the parameters, clears stored web state, loads the
 * login URL and starts a 20-second timeout. Each finished page restarts that timeout, reads the
 * page's error element and passes the result to handlePageResult. That method either falls back,
 * fills the login form, switches to the password-change flow or saves the tokens. Every outcome is
 * reported through resultCallback.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;
import app.util.DebugLog;

public final class OAuthWebView extends WebView {

    // oauth
    private boolean showErrors = true;
    private ViewGroup container;
    private AuthResultCallback resultCallback;
    private MainActivity activity;
    private Handler timeoutHandler;
    /**
     * Kept as a single instance so restartTimeout can cancel and repost the same callback.
     */
    private Runnable timeoutRunnable = this::onTimeout;
    /**
     * Incremented on each finished page and checked against maxRedirects before that page is acted
     * on.
     */
    private int redirectCount;
    /**
     * -1 means max_redirects was missing from the parameters, which the constructor treats as
     * invalid.
     */
    private int maxRedirects = -1;
    /**
     * Both hold URL substrings. A URL containing any stop condition ends the attempt, and a URL
     * containing all conditions is treated as the token page.
     */
    private JSONArray stopConditions, conditions;
    private String usernameFieldId = "", passwordFieldId = "", loginButtonFieldId = "", errorFieldId = "";

    /**
     * Set to true once a URL matching the password-change pattern has been loaded.
     */
    public boolean changingPassword;
    private String changePasswordUrlMatch = "", changePasswordFieldId = "", changePasswordConfirmFieldId = "", changePasswordSubmitId = "", changePasswordErrorClass = "";

    private String username = "", password = "";

    public OAuthWebView(final MainActivity activity, String loginUrlString, JSONObject authParams, ViewGroup container, boolean showErrors, AuthResultCallback resultCallback) {
        super(activity);

        this.container = container;
        this.resultCallback = resultCallback;
        this.activity = activity;

        this.showErrors = showErrors;

        this.timeoutHandler = new Handler();

        // Zero size keeps the login page invisible while it runs in the container.
        this.setLayoutParams(new ViewGroup.LayoutParams(0, 0));

        // optString returns an empty string for a missing key, so the emptiness checks below catch
        // absent parameters.
        this.username = authParams.optString("username");
        this.password = authParams.optString("password");

        this.usernameFieldId = authParams.optString("form_element_username");
        this.passwordFieldId = authParams.optString("form_element_password");
        this.loginButtonFieldId = authParams.optString("form_element_login_button");
        this.errorFieldId = authParams.optString("form_element_error");

        this.changePasswordUrlMatch = authParams.optString("oauth_change_password_url_match");
        this.changePasswordFieldId = authParams.optString("form_element_change_password");
        this.changePasswordConfirmFieldId = authParams.optString("form_element_change_password_confirm");
        this.changePasswordSubmitId = authParams.optString("form_element_change_password_submit");
        this.changePasswordErrorClass = authParams.optString("form_element_change_password_error_class");

        this.maxRedirects = authParams.optInt("max_redirects", -1);

        this.stopConditions = authParams.optJSONArray("stop_conditions");

        this.conditions = authParams.optJSONArray("conditions");

        // A missing required parameter ends the attempt before any page is loaded. The
        // change-password and error-field ids are optional.
        if (username.isEmpty()
                || password.isEmpty()
                || usernameFieldId.isEmpty()
                || passwordFieldId.isEmpty()
                || loginButtonFieldId.isEmpty()
                || conditions == null
                || conditions.length() == 0
                || stopConditions == null
                || maxRedirects == -1) {
            fallBack("error processing oauth params", true);
            return;
        }

        this.setWebChromeClient(new WebChromeClient());

        // Cache, form data and cookies are cleared so a previous session cannot skip the login
        // form or reuse stale data.
        this.clearSslPreferences();
        this.clearCache(true);
        this.clearFormData();

        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setDomStorageEnabled(true);
        // Images are not needed to fill in the form, so they are not loaded.
        this.getSettings().setLoadsImagesAutomatically(false);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        clearCookies();

        this.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (url == null) return;

                // A page finish counts as progress, so the 20-second limit runs from the latest
                // page and not from the first load.
                restartTimeout();

                // the fragment may carry the oauth tokens, so it is left out of the log
                DebugLog.logInfo(this, "oauth redirect, url: " + url.split("#", 2)[0]);

                // evaluateJavascript returns its result JSON-encoded, so a missing element or
                // empty value arrives as the string "null". handlePageResult treats that as no
                // error.
                OAuthWebView.this.evaluateJavascript("document.getElementById('" + errorFieldId + "').textContent;", errorString -> evaluateJsResult(url, errorString));

                // The script callback runs later on the UI thread, so handlePageResult already
                // sees this page counted. With maxRedirects = 3, the third finished page falls
                // back.
                redirectCount++;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors loading sub-resources are ignored; only a failure of the page itself ends
                // the attempt.
                if (request.isForMainFrame()) fallBack("web resource error", true);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // The base handler cancels the load, so any certificate error ends the attempt.
                fallBack("ssl error", true);
            }

            private void evaluateJsResult(String url, String errorString) {
                handlePageResult(errorString, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps every navigation, including redirects, inside this
                // WebView.
                return false;
            }
        });

        container.addView(this);

        this.loadUrl(loginUrlString);

        // Started after loadUrl so that a first page that never finishes still times out.
        restartTimeout();
    }

    /**
     * An empty array yields true, but the constructor rejects an empty conditions array.
     */
    private boolean containsAll(final String subject, final JSONArray conditions) {
        for (int i = 0; i < conditions.length(); i++) {
            if (!subject.contains(conditions.optString(i))) return false;
        }
        return true;
    }

    /**
     * An empty stop list never matches; only a null stop list is rejected by the constructor.
     */
    private boolean containsAny(final String subject, final JSONArray stopConditions) {
        for (int i = 0; i < stopConditions.length(); i++) {
            if (subject.contains(stopConditions.optString(i))) return true;
        }
        return false;
    }

    private void clearCookies() {
        // A null callback removes all cookies without waiting for notice of completion. flush then
        // writes the cleared state to storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    private void submitChangePassword(final String accountNumber) {
        // Clicks the submit element of the password-change form; the argument is not read.
        OAuthWebView.this.loadUrl("javascript:var Submit = document.getElementById('" + changePasswordSubmitId + "').click();");
    }

    /**
     * Runs when 20 seconds pass with no page finishing.
     */
    private void onTimeout() {
        this.stopLoading();
        this.fallBack("webview loading timeout", true);
    }

    private void handleChangePasswordError(final String errorString) {
        DebugLog.logInfo(this, changePasswordErrorClass + " element value: " + errorString);

        // No error text means the form is waiting for input. Reporting (false, true) asks the
        // caller to supply a new password through changePassword.
        if (errorString == null || errorString.isEmpty() || errorString.equals("null")) {
            this.resultCallback.onResult(false, true);
        } else {
            SdkTracker.appTheme.onError(new Exception("OAuthFailed: " + errorString));
            // Quotes are stripped because the JavaScript result arrives as a JSON string literal.
            if (showErrors) this.activity.showError(errorString.replace("\"", ""));
            if (this.resultCallback != null) this.resultCallback.onResult(false, false);
        }
    }

    /**
     * Stops the timer, detaches and destroys this view before notifying, so no late page or timeout
     * fires after the caller has moved on.
     */
    private void fallBack(final String reason, boolean restartLogin) {
        DebugLog.logError(this, "oauthFallback, reason: " + reason);

        if (SdkTracker.appTheme != null) {
            SdkTracker.appTheme.logEvent2("Oauth login fallback", reason, "");
        }

        this.timeoutHandler.removeCallbacksAndMessages(null);

        // Only the first OAuthWebView child found in the container is removed.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof OAuthWebView) {
                container.removeViewAt(i);
                break;
            }
        }
        this.destroy();

        // restartLogin is passed as the first argument, so an invalid-parameter or timeout
        // fallback reports (true, false). Rejected credentials report (false, false).
        if (this.resultCallback != null) this.resultCallback.onResult(restartLogin, false);
    }

    private void handlePageResult(String errorString, String url) {
        // The checks run in a fixed order: redirect limit, stop conditions, password-change page,
        // login form, and then token page. An earlier match wins, so a stop URL that also contains
        // every condition still falls back.
        if (errorString == null || errorString.equals("null")) {
            if (this.redirectCount >= this.maxRedirects) {
                this.fallBack("oauth max redirects count reached", true);
            } else if (containsAny(url, stopConditions)) {
                this.fallBack("oauth stop condition detected", true);
            } else if (!changePasswordUrlMatch.isEmpty() && url.contains(changePasswordUrlMatch)) {
                changingPassword = true;
                // The timer stays off while the password-change form waits for user input. The
                // next finished page restarts it.
                timeoutHandler.removeCallbacksAndMessages(null);
                this.evaluateJavascript("document.getElementsByClassName('" + changePasswordErrorClass + "')[0].textContent;", this::handleChangePasswordError);
            } else if (!containsAll(url, conditions)) {
                // A URL that lacks any condition is taken to be the login form. JSONObject.quote
                // escapes the credentials into valid JavaScript string literals before they are
                // set and the login button is clicked.
                this.loadUrl("javascript:var eUsername = document.getElementById('" + usernameFieldId + "').value=" + JSONObject.quote(username) + "; " +
                        "var ePassword = document.getElementById('" + passwordFieldId + "').value=" + JSONObject.quote(password) + "; " +
                        "var eLoginButton = document.getElementById('" + loginButtonFieldId + "').click();");
            } else {
                // The timer is stopped before parsing, so a timeout cannot fire after the tokens
                // are handled.
                this.timeoutHandler.removeCallbacksAndMessages(null);
                try {
                    URI uri = new URI(url);
                    // A URL with no fragment makes getFragment return null. The resulting
                    // exception is caught below and ends in a fallback.
                    String[] params = uri.getFragment().split("&");

                    String jwtToken = "", refreshToken = "";

                    // Example: the fragment "access_token=abc&refresh_token=def&expires_in=3600"
                    // gives jwtToken "abc" and refreshToken "def". Other parameters are ignored.
                    for (String param : params) {
                        if (param.startsWith("refresh_token=")) refreshToken = param.replace("refresh_token=", "");
                        else if (param.startsWith("access_token=")) jwtToken = param.replace("access_token=", "");
                    }

                    if (jwtToken.isEmpty() || refreshToken.isEmpty()) {
                        fallBack("error retrieving oauth tokens", true);
                        return;
                    }

                    DebugLog.logInfo(this, "oauth login success");

                    JSONObject callbackParams = new JSONObject();
                    callbackParams.put("jwt_token", jwtToken);
                    callbackParams.put("refresh_token", refreshToken);

                    // The tokens are saved under the jwt_token and refresh_token keys before
                    // success is reported.
                    SdkTracker.apiConfig.saveTokens(callbackParams);

                    container.removeView(this);
                    this.destroy();
                    resultCallback.onResult(true, false);
                } catch (Exception e) {
                    this.fallBack("error parsing oauth response", true);
                }
            }
        } else {
            // Any text in the error element is treated as rejected credentials and reported with
            // restartLogin false.
            if (showErrors) this.activity.showError(SdkTracker.appTheme.localize("Incorrect Username or Password"));
            this.fallBack(errorString, false);
        }
    }

    private void restartTimeout() {
        // Removing all pending callbacks first means only one timeout is ever queued.
        this.timeoutHandler.removeCallbacksAndMessages(null);
        this.timeoutHandler.postDelayed(timeoutRunnable, 20000);
    }

    @SuppressLint("NewApi")
    public void changePassword(String newPassword, AuthResultCallback resultCallback) {
        this.resultCallback = resultCallback;

        // Sets both password fields and dispatches an Enter keyup on the confirm field. The submit
        // button is clicked only once that script has finished.
        this.evaluateJavascript("document.getElementById('" + changePasswordFieldId + "').value=" + JSONObject.quote(newPassword)
                + ";document.getElementById('" + changePasswordConfirmFieldId + "').value=" + JSONObject.quote(newPassword)
                + ";document.getElementById('" + changePasswordConfirmFieldId + "').dispatchEvent(new KeyboardEvent('keyup',{'key':'Enter'}));", this::submitChangePassword);

        // Offsets the increment from the page that loads after submission, so the password change
        // does not count toward maxRedirects.
        redirectCount--;
    }
}
