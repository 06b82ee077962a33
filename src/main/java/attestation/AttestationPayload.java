package attestation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload of a SafetyNet attestation result (the JWS's middle part): the request's nonce, when
 * it was answered, the app it was made for, and the device's integrity verdicts.
 */
public final class AttestationPayload {

    private final String nonce;
    private final long timestampMs;
    private final String packageName;
    private final String apkDigest;
    private final String[] apkCertificateDigests;
    private final boolean ctsProfileMatch;
    private final boolean basicIntegrity;

    private AttestationPayload(String nonce, long timestampMs, String packageName, String apkDigest,
                               String[] apkCertificateDigests, boolean ctsProfileMatch, boolean basicIntegrity) {
        this.nonce = nonce;
        this.timestampMs = timestampMs;
        this.packageName = packageName;
        this.apkDigest = apkDigest;
        this.apkCertificateDigests = apkCertificateDigests;
        this.ctsProfileMatch = ctsProfileMatch;
        this.basicIntegrity = basicIntegrity;
    }

    /**
     * Reads the payload's JSON; returns null when it is not a JSON object. Missing verdicts count
     * as failed.
     */
    public static AttestationPayload parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            JSONArray digests = object.optJSONArray("apkCertificateDigestSha256");
            // A missing array gives no digests. The loop below runs only when the array exists.
            String[] certificateDigests = new String[digests == null ? 0 : digests.length()];
            for (int i = 0; i < certificateDigests.length; i++) {
                certificateDigests[i] = digests.optString(i);
            }
            // Missing string fields are not rejected here, and a missing timestampMs gives 0.
            return new AttestationPayload(
                    object.optString("nonce"),
                    object.optLong("timestampMs"),
                    object.optString("apkPackageName"),
                    object.optString("apkDigestSha256"),
                    certificateDigests,
                    object.optBoolean("ctsProfileMatch", false),
                    object.optBoolean("basicIntegrity", false));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The nonce of the request, Base64 as sent. */
    public String getNonce() {
        return nonce;
    }

    /** When the attestation was made, in ms since the epoch. */
    public long getTimestampMs() {
        return timestampMs;
    }

    public String getPackageName() {
        return packageName;
    }

    /** Base64 SHA-256 of the app's APK. */
    public String getApkDigest() {
        return apkDigest;
    }

    /** Base64 SHA-256 of each of the app's signing certificates. */
    public String[] getApkCertificateDigests() {
        return apkCertificateDigests;
    }

    /** Whether the device passes both the basic integrity and the compatibility profile checks. */
    public boolean passesIntegrityCheck() {
        // Both verdicts must hold; either one alone fails.
        return ctsProfileMatch && basicIntegrity;
    }
}
