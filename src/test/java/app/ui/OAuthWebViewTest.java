/*
 * Drives the sign-in WebView through its shadow client. Each test builds the view on a started
 * Device's activity with form field names, a redirect limit and an access_token= condition, then
 * fires page or error callbacks by hand. The outcome callback appends a success/again pair, so one
 * list entry means one outcome. A page-finished event is answered through the last evaluated
 * JavaScript callback: a quoted message reports failure, while null on a URL holding access_token=
 * reports success, after which the view is destroyed and removed from its container.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Device;

/**
 * The sign-in page that the app fills in a hidden WebView: its caller hears the outcome once, and
 * the view is let go once the outcome is known.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthWebViewTest {

    private Device device;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // start returns the device itself, so the started instance is kept for its activity and
        // stopped in tearDown.
        device = new Device().start();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private OAuthWebView logIn(FrameLayout container) throws Exception {
        // The token URL in the last test contains the access_token= entry of conditions, and
        // stop_conditions is empty.
        JSONObject params = new JSONObject().put("username", "jdoe").put("password", "Sunny-Day-42")
                .put("form_element_username", "user").put("form_element_password", "pass")
                .put("form_element_login_button", "go").put("form_element_error", "err")
                .put("max_redirects", 5).put("stop_conditions", new JSONArray())
                .put("conditions", new JSONArray().put("access_token="));
        // The final flag is passed as false, and the callback records each outcome as
        // success/again.
        return new OAuthWebView(device.activity(), "https://login.example/form", params, container, false,
                (success, again) -> results.add(success + "/" + again));
    }

    @Test
    public void aLoginErrorOnThePageIsReportedOnce() throws Exception {
        OAuthWebView view = logIn(new FrameLayout(device.activity()));
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://login.example/form");
        // A quoted string from the page script is read as error text and gives one failure without
        // a retry.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Wrong password\"");
        assertEquals(Collections.singletonList("false/false"), results);
    }

    @Test
    public void aFailedStylesheetLeavesTheLoginGoing() throws Exception {
        OAuthWebView view = logIn(new FrameLayout(device.activity()));
        // A subresource request: because isForMainFrame is false, its load error does not end the
        // login.
        WebResourceRequest stylesheet = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://login.example/site.css"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The error object is null, so the result depends on the request alone.
        shadowOf(view).getWebViewClient().onReceivedError(view, stylesheet, null);
        assertTrue(results.isEmpty());
    }

    @Test
    public void theViewIsLetGoOnceTheTokensArrive() throws Exception {
        FrameLayout container = new FrameLayout(device.activity());
        OAuthWebView view = logIn(container);
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://login.example/done#access_token=a&refresh_token=r");
        // A null script result carries no error text, so the token in the URL decides the outcome
        // as success.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(Collections.singletonList("true/false"), results);
        // After success the view is destroyed and detached from its container.
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertEquals(0, container.getChildCount());
    }
}
