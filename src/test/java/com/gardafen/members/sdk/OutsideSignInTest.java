/*
 * Runs the outside-account sign-in end to end. setUp starts the device and registers a browser
 * package with the package manager, so the AppAuth library can find an app to open the sign-in
 * page. The test reads the authorization request from the intent the app started and fetches its
 * URL without following redirects, which yields the redirect carrying the code. It then builds the
 * AppAuth response from that redirect and hands it back as the activity result, after which the
 * app logs in with the code and shows the home screen.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import start.Device;

/**
 * Sign-in with an outside account from the login screen, through MainActivity against the API
 * server stand-in: the browser opens the sign-in page, which sends the member back to the app with
 * a code, and the app logs in with it.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideSignInTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device().start();
        // The phone has a browser for the sign-in page.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[] {new Signature("0102")};
        // The package is given a signature because AppAuth's browser lookup reads the signatures
        // of each candidate package.
        shadowOf(device.activity().getPackageManager()).installPackage(browser);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = browser.packageName;
        resolve.activityInfo.name = "Browser";
        resolve.filter = new IntentFilter(Intent.ACTION_VIEW);
        resolve.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        resolve.filter.addDataScheme("http");
        resolve.filter.addDataScheme("https");
        // The entry answers a view intent for a browsable http URL, the query used to find
        // browsers, and its filter takes both http and https.
        shadowOf(device.activity().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE), resolve);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void theSignInPagesCodeLogsTheMemberIn() throws Exception {
        device.tap("Sign in with your employer account");
        // The app starts the sign-in for a result, so the intent and its request code are taken
        // from the shadow activity rather than from a real browser.
        ShadowActivity.IntentForResult started = shadowOf(device.activity()).getNextStartedActivityForResult();
        assertEquals(123321, started.requestCode);
        // The request travels as serialized JSON in the "authRequest" extra, and rebuilding it
        // gives the client id and the page URL.
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
        assertEquals("gardafen-members", request.clientId);

        // The browser opens the page, which redirects to the app.
        HttpURLConnection page = (HttpURLConnection) new URL(request.toUri().toString()).openConnection();
        // Redirects are not followed so the 302 and its Location header can be read. The redirect
        // goes to the app's own scheme, which an HTTP connection could not open.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Uri redirect = Uri.parse(page.getHeaderField("Location"));
        assertTrue(redirect.toString(), redirect.toString().startsWith("com.gardafen.members.sdk:/oauth2redirect?code="));
        // The response is built from the redirect the way the library does it. It is then
        // delivered with RESULT_OK against the same intent the app started, so the app's result
        // handler takes it as the browser's return.
        Intent back = new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent();
        shadowOf(device.activity()).receiveResult(started.intent, Activity.RESULT_OK, back);
        // settle() lets the code exchange and the login calls finish before the screen is checked.
        device.settle();

        assertEquals("MyGardafen", device.topScreen());
        assertTrue(device.texts().contains("Welcome, Jane"));
    }
}
