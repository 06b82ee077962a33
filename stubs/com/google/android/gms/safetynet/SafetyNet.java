// Stand-in for Play Services SafetyNet (com.google.android.gms.safetynet.SafetyNet), which no registry here serves.
package com.google.android.gms.safetynet;

import android.content.Context;

/**
 * Hands out the client of the SafetyNet attestation service.
 */
public final class SafetyNet {
    private SafetyNet() {
    }

    /** Returns a client of the attestation service for the given context. */
    public static SafetyNetClient getClient(Context context) {
        // Ignores the context, unlike Play Services, which builds the client on it.
        return new SafetyNetClient();
    }
}
