/*
 * Runs a SafetyNet attestation of the running app and device, and shows a warning screen when the
 * result fails. start stores the API key and, if the feature is enabled and Play services is
 * present, either sends the request at once or registers a connectivity receiver that sends it
 * once the network is up. sendAttestationRequest fills the shared nonce, digest and request-time
 * fields that validatePayload later checks. The success listener feeds handleResponse, which
 * verifies the JWS signature, certificate and hostname, then the payload, then the integrity
 * verdict. Any failure in those checks goes to reportRootedDevice, which reads validationError.
 * stop and both listeners unregister the receiver.
 */
package attestation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkTracker;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import app.res.BoolResources;
import app.ui.AppUtils;
import app.util.DebugLog;

import org.json.JSONObject;

public final class SessionTimer {

    /**
     * Shared by all instances; used only to confirm that the JWS signing certificate belongs to
     * attest.android.com.
     */
    private static final CertHostnameVerifier hostnameVerifier = new CertHostnameVerifier();
    /**
     * Supplies the 24 random bytes at the start of each nonce.
     */
    private final Random random = new SecureRandom();
    /**
     * Set only when the network was down at start. It stays registered until a task listener or
     * stop unregisters it.
     */
    private BroadcastReceiver connectivityReceiver;
    private MainActivity activity;
    /**
     * 2 * 60 * 1000 = 120000 ms, the largest allowed gap between requestTime and the payload
     * timestamp.
     */
    private static int responseTimeoutMillis = 2 * 60 * 1000;  // Two minutes

    /**
     * The nonce, digests and requestTime are overwritten by each sendAttestationRequest and read
     * by validatePayload for the response.
     */
    private byte[] nonce;
    private List<String> apkCertDigests;
    private String apkDigest;
    private long requestTime;
    /**
     * Reason for the latest failed check; reportRootedDevice appends it to the tracked device
     * info.
     */
    private String validationError;
    /**
     * Null keeps attestWhenOnline from doing anything.
     */
    private String apiKey;

    /**
     * Unregisters the connectivity receiver before handling the response, so later network changes
     * do not trigger further requests.
     */
    private OnSuccessListener<SafetyNetApi.AttestationResponse> successListener =
            new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                @Override
                public void onSuccess(SafetyNetApi.AttestationResponse response) {
                    DebugLog.logInfo(this, "onSuccess");
                    unregisterConnectivityReceiver();
                    handleResponse(response);
                }
            };

    /**
     * Builds a message from the status code name and status message for ApiException, or from the
     * exception message otherwise. It then tracks it with the Play services version and device
     * info. A failed call is only tracked and never marks the device as rooted.
     */
    private OnFailureListener failureListener =
            new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    DebugLog.logError(this, "onFailure");
                    String msg;
                    if (e instanceof ApiException) {
                        ApiException ae = (ApiException) e;
                        msg = CommonStatusCodes.getStatusCodeString(ae.getStatusCode()) + ": " + ae.getStatusMessage();
                        DebugLog.logError(this, "Root check ApiException: " + msg);
                    } else {
                        msg = e.getMessage();
                        DebugLog.logError(this, "Root check Exception: " + msg);
                    }

                    SdkTracker.appTheme.trackPath("notifications/root_check_failure/" + getPlayServicesVersion() + "/" + getDeviceInfo() + "/" + msg);
                    SdkTracker.flushTracker();
                    unregisterConnectivityReceiver();
                }
            };

    public SessionTimer(MainActivity a) {
        this.activity = a;
    }

    /**
     * Returns one Base64 (NO_WRAP) SHA-256 digest per signing signature, in the order
     * PackageManager lists them. Order matters because validatePayload compares the lists element
     * by element. If the package is not found, the result is an empty list.
     */
    private static List<String> getSigningCertDigests(Context context, String packageName) {
        List<String> digestList = new ArrayList<String>();

        // Look up the certificates associated with this APK.
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return digestList;
        }

        Signature[] signatures = packageInfo.signatures;

        // For each certificate, generate a SHA-256 cert digest for it
        for (Signature sig : signatures) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(sig.toByteArray());
                digestList.add(Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return digestList;
    }

    private static String getApkDigestBase64(Context context) {
        byte[] digest = computeApkDigest(context);
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    // SHA-256 of the whole APK file
    private static byte[] computeApkDigest(Context context) {
        // Find path to the APK on the filesystem.
        String apkPath = context.getPackageCodePath();
        byte[] digest;
        try {
            digest = computeDigest(new FileInputStream(apkPath), "SHA-256");
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

        return digest;
    }

    /**
     * The DigestInputStream updates md as bytes pass through, so the read loop only drains the
     * stream. The finally block closes the underlying stream even if a read throws before
     * dis.close runs.
     */
    private static byte[] computeDigest(InputStream in, String algorithm) throws Throwable {
        // Create MessageDigest instance.
        MessageDigest md = MessageDigest.getInstance(algorithm);
        // Create DigestInputStream with Input Stream and Message digest instance
        DigestInputStream dis = new DigestInputStream(in, md);
        byte[] buffer = new byte[2048];
        // Read the stream
        try {
            while (dis.read(buffer) != -1) {
            }
            dis.close();
        } finally {
            in.close();
        }

        return md.digest();
    }

    // Get Google Play Services version
    private String getPlayServicesVersion()
    {
        String playServicesVersion = "";
        PackageManager pm = activity.getPackageManager();
        if (pm == null)
            playServicesVersion = "no package manager";
        else {
            try {
                GoogleApiAvailability.getInstance();
                PackageInfo pi = pm.getPackageInfo("com.google.android.gms", 0);
                playServicesVersion = pi.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                playServicesVersion = "play services package not found";
            }
        }
        return playServicesVersion;
    }

    // build nonce
    private byte[] buildNonce(String content) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        byte[] rand = new byte[24];
        random.nextBytes(rand);

        try {
            bytes.write(rand);
            bytes.write(content.getBytes());
        } catch (IOException e) {
            return null;
        }

        byte[] nonce = bytes.toByteArray();
        return nonce;
    }

    /**
     * Attestation runs only when the rootCheckEnabled resource is true, debug mode is off, and an
     * API key is set. Otherwise the method returns without tracking anything.
     */
    private void attestWhenOnline() {
        boolean enabled = activity.getResources().getBoolean(BoolResources.rootCheckEnabled) && !SdkTracker.debugMode && apiKey != null;
        if (!enabled)
            return;

        // Check if SafetyNet Attestation API is available
        int availability = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity);
        // Any status other than SUCCESS (missing, outdated or disabled Play services) is tracked
        // as not available, and no request is made.
        boolean playServicesAvailbale = availability == ConnectionResult.SUCCESS;

        // If the SafetyNet Attestation API is not available, log an error and stop
        if (!playServicesAvailbale) {
            DebugLog.logError(this, "Error: SafetyNet Attestation API is not available");
            SdkTracker.appTheme.trackPath("notifications/root_check_not_available/" + getPlayServicesVersion() + "/" + getDeviceInfo());
            SdkTracker.flushTracker();
            return;
        }

        // If network is available send the SafetyNet attestation request to Google
        boolean isNetworkAvailable = AppUtils.isNetworkConnected(activity);
        DebugLog.logInfo(this, "initializing, isNetworkAvailable " + isNetworkAvailable);
        if (isNetworkAvailable) {
            sendAttestationRequest();
        } else { // if network not available, register connectivity listener and send SafetyNet attestation request on change
            // Each connectivity broadcast that reports a connection calls sendAttestationRequest
            // until the receiver is unregistered. Broadcasts with any other action are ignored.
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        return;
                    }
                    boolean connectedToNetwork = AppUtils.isNetworkConnected(context);
                    DebugLog.logInfo(this, "connectivity change event, isNetworkAvailable " + connectedToNetwork);
                    if (connectedToNetwork) {
                        sendAttestationRequest();
                    }
                }
            };
            activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    // rooted device detected or attestation result not valid
    // create a device isRooted tag
    // create analytics to let user know
    // once user ack's message let them interact with the app
    private void reportRootedDevice() {
        // Create a warning alert message based on backend screen variables
        String device_info = getDeviceInfo();
        // Without a recorded reason, only the manufacturer, model, release and build ID are sent.
        if (validationError != null) {
            device_info = device_info + ", " + validationError;
        }
        // The flag is set and tracked before the screen lookup, so it holds even when no warning
        // screen exists or do_not_show suppresses it.
        SdkTracker.isRooted = true;
        SdkTracker.appTheme.trackPath("notifications/rooted_device/" + device_info);
        SdkTracker.flushTracker();

        String alertTitle = "";
        String alertBody = "";
        Screen screen = SdkTracker.screenManager.getScreen("RootedDeviceWarning");
        if (screen == null) {
            SdkTracker.appTheme.trackPath("notifications/root_check_no_warning_screen/RootedDeviceWarning screen not found");
            SdkTracker.flushTracker();
        } else {
            // Title and body come from the screen_data JSONObject; optString yields an empty
            // string for absent keys. If do_not_show is true, the method returns before any
            // buttons are wired or anything is shown.
            if (screen.data.containsKey("screen_data")) {
                Object screenData = screen.data.get("screen_data");
                if (screenData instanceof JSONObject) {
                    JSONObject screenDataJSON = (JSONObject) screenData;
                    alertTitle = screenDataJSON.optString("alert_title");
                    alertBody = screenDataJSON.optString("alert_message");
                    boolean dontShowWarning = screenDataJSON.optBoolean("do_not_show");
                    if (dontShowWarning) {
                        return;
                    }
                }
            }

            // Only fields named continueButton and exitButton get click handlers. Continue clears
            // blockedByRootWarning and resumes the flow; Exit finishes the activity.
            for (FormField field : screen.fields) {
                if (field.name.equals("continueButton")) {
                    field.clickActionListener = new ClickActionListener() {
                        @Override
                        public void onClick(FormField field) {
                            SdkTracker.appTheme.trackEvent("Continue Button Pressed", "rooted_device_notification", "");
                            SdkTracker.flushTracker();
                            activity.blockedByRootWarning = false;
                            activity.resumeFlow(true);
                        }
                    };
                } else if (field.name.equals("exitButton")) {
                    field.clickActionListener = new ClickActionListener() {
                        @Override
                        public void onClick(FormField field) {
                            SdkTracker.appTheme.trackEvent("Exit Button Pressed", "rooted_device_notification", "");
                            SdkTracker.flushTracker();
                            activity.finish();
                        }
                    };
                }
            }

            activity.showAlertScreen(null, alertTitle, screen.title, alertBody, null, screen.fields, false, null, true);
        }
    }

    /**
     * Returns null for a null input or one that does not split into exactly three dot-separated
     * parts. Otherwise the middle part is Base64-decoded and handed to AttestationPayload.parse.
     */
    private AttestationPayload parseJwsPayload(String jwsResult) {
        AttestationPayload payloadDetails = null;

        if (jwsResult != null) {
            // The JWS consists of three parts: a header, the payload, and the signature.
            // The expected format is <Header>.<Payload>.<Signature>
            String[] jwsParts = jwsResult.split("\\.");

            if (jwsParts.length == 3) {
                String payloadDetailsEncoded = jwsParts[1];

                // The string is Base64 encoded. It must first be decoded before it can be used.
                String payloadDetailsDecoded = new String(Base64.decode(payloadDetailsEncoded, Base64.DEFAULT));
                payloadDetails = AttestationPayload.parse(payloadDetailsDecoded);
            }
        }

        return payloadDetails;
    }

    /**
     * requestTime is taken just before attest is called, so the timeout check in validatePayload
     * measures from submission.
     */
    private void sendAttestationRequest() {
        DebugLog.logInfo(this, "sending SafetyNet attestation request...");
        // Step 1: Generate a nonce (a random number used for cryptographic communication) to include in the request.
        String nonceData = System.currentTimeMillis() + UUID.randomUUID().toString();
        nonce = buildNonce(nonceData);
        apkCertDigests = getSigningCertDigests(activity, activity.getPackageName());
        apkDigest = getApkDigestBase64(activity);

        // Step 3: Make the call to the SafetyNet Attestation API.
        SafetyNetClient attestClient = SafetyNet.getClient(activity);
        requestTime = System.currentTimeMillis();
        Task<SafetyNetApi.AttestationResponse> task = attestClient.attest(nonce, apiKey);
        task.addOnSuccessListener(successListener);
        task.addOnFailureListener(failureListener);
    }

    /**
     * Each failing step records its own validationError and returns false. verifySignature
     * returning null means the signature did not verify. checkValidity is evaluated against the
     * current time. A parse failure surfaces as IOException, and crypto failures as
     * GeneralSecurityException.
     */
    private boolean verifyJws(String jwsResult) {
        JsonWebSignature verifier;
        try {
            verifier = JsonWebSignature.parser(GsonFactory.getDefaultInstance()).parse(jwsResult);
            // See whether you trust the certificate provided in the header
            X509Certificate cert = verifier.verifySignature();
            if (cert == null) {
                validationError = "Failure: Signature verification failed.";
                return false;
            }
            // Check the validity date of the certificate
            try {
                cert.checkValidity();
            } catch (CertificateExpiredException e1) {
                validationError = "CertificateExpiredException: " + e1.getMessage();
                return false;
            } catch (CertificateNotYetValidException e1) {
                validationError = "CertificateNotYetValidException: " + e1.getMessage();
                return false;
            }
            // Use this method to verify that the certificate subject
            // name indeed belongs to the server it claims to belong. In
            // this case, the server is "attest.android.com"
            if (!hostnameVerifier.verify("attest.android.com", cert)) {
                validationError = "Hostname validation failed";
                return false;
            }
        } catch (IOException e) {
            validationError = "Failure: " + jwsResult + " is not valid JWS format.";
            return false;
        } catch (GeneralSecurityException e) {
            validationError = "Failure: Error during cryptographic verification of the JWS signature.";
            return false;
        }

        return true;
    }

    /**
     * A null payload returns false without setting validationError, so the report then carries
     * whatever reason is already stored.
     */
    private boolean validatePayload(AttestationPayload payloadDetails) {
        if (payloadDetails == null) {
            return false;
        }

        // The payload carries the nonce as Base64 text, so the stored bytes are encoded the same
        // way (NO_WRAP) before an exact comparison.
        if (!Base64.encodeToString(nonce, Base64.NO_WRAP).trim().equals(payloadDetails.getNonce())) {
            validationError = "nonce did not match";
            return false;
        }

        // Step 5: Ensure that the package name from the response matches the app's package name.
        String resultPackageName = payloadDetails.getPackageName();
        // Compared case-insensitively, and a null package name in the payload fails the check.
        if (!activity.getPackageName().equalsIgnoreCase(resultPackageName)) {
            validationError = "package name in response: " + resultPackageName + " does not match application package name";
            return false;
        }

        // Step 6: Ensure that the duration from requesting the API to receiving the response does not exceed some expected timeout.
        long responseTimeMillis = payloadDetails.getTimestampMs() - requestTime;
        if (responseTimeMillis > responseTimeoutMillis) {
            validationError = "duration response " + responseTimeMillis + " exceeds permitted duration of " + responseTimeoutMillis;
            return false;
        }

        // Step 7: Ensure that the app's signing certificate matches the certificate you expect.
        if (!Arrays.equals(apkCertDigests.toArray(), payloadDetails.getApkCertificateDigests())) {
            validationError = "invalid apkCertificateDigest";
            return false;
        }

        if (!apkDigest.equals(payloadDetails.getApkDigest())) {
            validationError = "invalid ApkDigest";
            return false;
        }

        return true;
    }

    /**
     * A null response or a null JWS is only tracked and never reported as rooted. A failed
     * signature or payload check is reported the same way as a failed integrity verdict.
     */
    private void handleResponse(SafetyNetApi.AttestationResponse response) {
        if (response == null) {
            DebugLog.logError(this, "Error: SafetyNet response null"); // response returned null, stop here
            SdkTracker.appTheme.trackPath("notifications/root_check_response_null/" + getPlayServicesVersion() + "/" + getDeviceInfo());
            SdkTracker.flushTracker();
        } else {
            String jwsResult = response.getJwsResult();
            if (jwsResult == null) {
                DebugLog.logError(this, "Error: SafetyNet getJwsResult() null"); // getJwsResult returned null, stop here
                SdkTracker.appTheme.trackPath("notifications/root_check_jws_result_null/" + getPlayServicesVersion() + "/" + getDeviceInfo());
                SdkTracker.flushTracker();
            } else {
                // response and jws result are not null, process response
                // Step 1: Verify the signature on the JWS and validate the X.509
                // certificate chain.
                boolean validationSuccess = verifyJws(jwsResult);
                if (!validationSuccess) {
                    DebugLog.logError(this, "Error: response validation failed"); // response was not validated, report it
                    reportRootedDevice();
                    return;
                }

                // Step 2: Parse the JWS message to determine the details of the
                // SafetyNet Attestation result.
                // Step 3: Ensure that the nonce, package name, APK certificate
                // and APK digest all match the expected value.
                AttestationPayload payloadDetails = parseJwsPayload(jwsResult);
                validationSuccess = validatePayload(payloadDetails);
                if (!validationSuccess) {
                    DebugLog.logError(this, "Error: payload validation failed"); // payload was not validated, report it
                    reportRootedDevice();
                    return;
                }

                // check for rooted device
                if (!payloadDetails.passesIntegrityCheck()) {
                    reportRootedDevice();
                }
            }
        }
    }

    /**
     * Does nothing if start never registered a receiver.
     */
    public void stop() {
        if (connectivityReceiver != null) {
            unregisterConnectivityReceiver();
        }
    }

    /**
     * The key must be stored before attestWhenOnline runs, because that method checks it for null.
     */
    public void start(String apiKey) {
        this.apiKey = apiKey;
        attestWhenOnline();
    }

    /**
     * Produces "manufacturer, model, Android <release>, <build id>", which is embedded in tracked
     * notification paths.
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + ", " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ", " + Build.ID;
    }

    /**
     * The listeners call this even when no receiver was ever registered. Any exception, such as
     * the one Android raises for an unregistered or null receiver, is swallowed.
     */
    private void unregisterConnectivityReceiver() {
        try {
            activity.unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }
    }
}
