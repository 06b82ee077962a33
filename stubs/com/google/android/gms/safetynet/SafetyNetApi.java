// Stand-in for Play Services SafetyNet (com.google.android.gms.safetynet.SafetyNetApi), which no registry here serves.
package com.google.android.gms.safetynet;

/**
 * Results of the SafetyNet attestation service.
 */
public interface SafetyNetApi {

    /**
     * An attestation's answer: the signed statement (JWS) about the device and app.
     */
    class AttestationResponse {
        private final String jwsResult;

        public AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        /** The signed statement, in compact JWS form (header.payload.signature). */
        public String getJwsResult() {
            return jwsResult;
        }
    }
}
