// Stand-in for Play Services SafetyNet (com.google.android.gms.safetynet.SafetyNetClient), which no registry here serves; every attestation fails.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Asks the attestation service to vouch for the device and app. There is no attestation service
 * here, so every request fails: a device is never reported as passing.
 */
public class SafetyNetClient {
    SafetyNetClient() {
    }

    /**
     * Requests an attestation bound to the nonce, for the app's API key. The returned task always
     * fails with an {@link ApiException} saying that the service is not reachable.
     */
    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        if (nonce == null || nonce.length < 16) {
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.DEVELOPER_ERROR, "The nonce must be at least 16 bytes")));
        }
        return Tasks.forException(new ApiException(
                new Status(CommonStatusCodes.API_NOT_CONNECTED, "No SafetyNet attestation service on this device")));
    }
}
