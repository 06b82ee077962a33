package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FormField;

import app.base.BaseScreen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.res.ViewIds;

import app.display.WindowController;
import app.ui.FormElement;
import app.ui.SdkUtils;
import app.ui.form.FormScreenBuilder;

/**
 * Primary view class for form webpages. Encapsulates a WebView, which holds a web page, and a set of
 * Actions, which can be executed when messages are received from the webpage.
 */
public class WebViewField extends WebView implements FormElement {
    public static String TYPE = "webViewField";

    private FormField fieldData;
    /**
     * Starts empty, so receiveMessage ignores everything until loadActions finds a mapping.
     */
    private JSONArray actions = new JSONArray();
    BaseScreen actionHandler;
    private WindowController fullscreenController;

    /**
     * Constructor. Initializes pretty much everything, and loads the webpage afterward.
     *
     * @param activity the host activity
     * @param formScreen the containing screen
     * @param field the backing data
     */
    public WebViewField(Activity activity, BaseScreen formScreen, FormField field) {
        super(activity);
        // Fills the parent until the page reports its height through resize.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fieldData = field;
        fieldData.view = this;
        actionHandler = formScreen;
        fullscreenController = new WindowController(activity);
        // The client and settings are all set before the page load at the end.
        configureWebViewClient();
        WebSettings webSettings = getSettings();
        // JavaScript is needed for the injected script and the "Android" bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Multiple-window support is what makes WebView call onCreateWindow for new-window
        // requests.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        setWebChromeClient(new ChromeClient(activity));

        // The name "Android" must match the calls in the script injected in onPageFinished.
        addJavascriptInterface(new JsBridge(this), "Android");
        loadPage(fieldData.text);
    }

    /**
     * Convenience method for creating a webpage view and placing it in the appropriate parent view
     *
     * @param activity the host activity
     * @param parent the containing view
     * @param field the backing data
     * @param order field order
     * @param formScreen the containing screen
     * @return true on success
     */
    public static boolean create(Activity activity, ViewGroup parent, FormField field, int order, BaseScreen formScreen) {
        WebViewField webField = new WebViewField(activity, formScreen, field);
        FormScreenBuilder.FieldViewHelper helper = FormScreenBuilder.helper;
        helper.addViewToGroup(webField, parent, order);
        // Unlike other fields, margins are applied whatever the parent type is.
        helper.applyFieldMargins(activity, field);
        return true;
    }

    /**
     * Strips surrounding quotes and removes backslashes from a string
     *
     * @param str string to unescape
     * @return unescaped string
     */
    private String unquote(String str) {
        // A leading quote causes both the first and last characters to be dropped. Then every
        // backslash is removed, for example "{\"action\":\"x\"}" in quotes becomes {"action":"x"}.
        if (str.startsWith("\"")) {
            str = str.substring(1);
            str = str.substring(0, str.length() - 1);
        }
        return str.replaceAll("\\\\", "");
    }

    /**
     * Runs a set of actions from the injected javascript, given a specific action type name and optionally, payload data
     * @param actionType the method name to run
     * @param data the dynamic data to pass if necessary
     * @throws JSONException
     */
    private void dispatchActions(String actionType, JSONObject data) throws JSONException {
        // Every mapping whose value equals actionType fires, in array order. A mapping missing
        // "value" or "actions" throws and stops the rest.
        for (int i = 0; i < actions.length(); i++) {
            JSONObject mapping = actions.getJSONObject(i);
            if (mapping.getString("value").equals(actionType)) {
                JSONArray selected = mapping.getJSONArray("actions");
                for (int x = 0; x < selected.length(); x++) {
                    JSONObject action = selected.getJSONObject(x);
                    Action a = new Action();
                    a.type = action.getString("type");
                    a.value = action.getString("value");
                    JSONObject payload = new JSONObject();
                    payload.put("action", a.type);

                    // The page's "data" member must be a JSON object, otherwise this throws.
                    if (data.has("data")) {
                        payload.put("data", data.getJSONObject("data"));
                    }

                    // The result is shaped as {"data": {"action": type, "data": pageData}}.
                    a.data = new JSONObject().put("data", payload);
                    actionHandler.performAction(a, fieldData);
                }
            }
        }
    }

    /**
     * Loads the actions from this view's backing data
     */
    private void loadActions() {
        // Actions are read from message_catch.action. Any other shape leaves the empty array in
        // place.
        Object options = SdkUtils.getFieldDataValue(fieldData, "message_catch");
        if (options instanceof JSONObject) {
            JSONArray found = ((JSONObject) options).optJSONArray("action");
            if (found != null) {
                actions = found;
            }
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public FormField getField() {
        return fieldData;
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void validate() {

    }

    /**
     * Loads the actual webpage
     *
     * @param url URL to load into the WebView
     */
    public void loadPage(String url) {
        loadUrl(url);
    }

    /**
     * Injects JavaScript after each page load that forwards the page's messages to the Javascript bridge class
     * and reports the content height.
     */
    public void configureWebViewClient() {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load. Only messages from the page's own origin are
                // forwarded to the bridge, as JSON strings.
                view.loadUrl("javascript:(function() {" +
                        "window.parent.addEventListener ('message', function(event) { if (event.origin !== window.location.origin) { return; } Android.receiveMessage(JSON.stringify(event.data));});" +
                        "})()");
                // Reports the content height in CSS pixels; resize converts it with density.
                view.loadUrl("javascript:" +
                        "Android.resize(document.documentElement.scrollHeight)");
                super.onPageFinished(view, url);
            }
        });
    }

    @Override
    public void setFieldValue(Object value) {

    }

    /**
     * Privately used class for javascript communication. Only used in this particular WebViewField. Mainly used for
     * receiving messages from the underlying webpage, and possibly dispatching <code>Action</code>s.
     */
    private class JsBridge {
        WebViewField owner;

        public JsBridge(WebViewField webViewField) {
            owner = webViewField;
            // Actions are loaded while the bridge is built in the constructor, before the page
            // starts loading.
            loadActions();
        }

        @JavascriptInterface
        public void receiveMessage(String msg) {
            String json = unquote(msg);
            // Messages are ignored when no actions are configured or the message is empty.
            // Malformed JSON or a missing "action" key is dropped silently.
            if (actions.length() > 0 && !json.isEmpty()) {
                try {
                    JSONObject data = new JSONObject(json);
                    String key = data.getString("action");
                    dispatchActions(key, data);
                } catch (JSONException e) {
                    // ignored
                }
            }
        }

        /**
         * Dynamically resize the webview to fit the height of its internal content
         *
         * @param height new height
         */
        @JavascriptInterface
        public void resize(final float height) {
            // JavascriptInterface calls do not arrive on the UI thread, so the layout change is
            // posted there.
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: height 600 at density 2.0 gives 1200px. The cast truncates any
                    // fraction.
                    final LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * getResources().getDisplayMetrics().density));
                    // A new params object replaces all earlier margins, leaving only the page
                    // margin on the left and right.
                    params.leftMargin = params.rightMargin = getResources().getDimensionPixelSize(ViewIds.page_margin);
                    // fieldData.view is this WebViewField, set in the constructor.
                    fieldData.view.setLayoutParams(params);
                }
            });
        }

    }

    /**
     * Inner class extending WebChromeClient. Controls a webpage's fullscreen custom views and its requests
     * to open new windows.
     */
    public class ChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;
        private ViewGroup decorView;

        ChromeClient(Activity activity) {
            super();
            // Fullscreen custom views are added to the window's decor view so they cover the whole
            // screen.
            decorView = (ViewGroup) activity.getWindow().getDecorView();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            String destination;
            // The URL under the last touch; it may be null.
            String target = view.getHitTestResult().getExtra();
            try {
                Object hosts = SdkUtils.getFieldDataValue(fieldData, "allow_open_external_url");
                if (hosts instanceof JSONArray) {
                    JSONArray allowed = (JSONArray) hosts;
                    for (int i = 0; i < allowed.length(); i++) {
                        destination = allowed.getString(i);
                        // Matching is by substring, so a target containing any allowed entry
                        // anywhere passes.
                        if (target != null && target.contains(destination)) {
                            Action a = new Action();
                            a.type = "openUrl";
                            a.value = target;
                            actionHandler.performAction(a, fieldData);
                            // Returning false tells WebView no new window is created; the URL is
                            // opened through the action handler instead.
                            return false;
                        }
                    }
                }
            } catch (JSONException e) {
                // swallow it...
            }
            return true;
        }

        @Override
        public void onHideCustomView() {
            if (decorView != null) {
                // The custom view is removed before immersive mode ends and before the callback is
                // told.
                decorView.removeView(customView);
            }
            customView = null;
            fullscreenController.setImmersive(false);
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A custom view is already shown, so just leave fullscreen.
            if (customView != null) {
                onHideCustomView();
                return;
            }
            customView = view;
            customViewCallback = callback;
            if (decorView != null) {
                // The custom view fills the whole window.
                decorView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            fullscreenController.setImmersive(true);
        }
    }
}
