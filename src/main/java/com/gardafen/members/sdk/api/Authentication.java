package com.gardafen.members.sdk.api;

import org.json.JSONObject;

/**
 * A JWT session from a login answer that holds "jwt_token" without a refresh token. It lives in
 * memory only, so it ends with the process.
 */
public final class Authentication {
    /** The token sent as "Authorization: Bearer"; null when the answer held none. */
    public final String jwt;

    public Authentication(JSONObject json) {
        // optString gives an empty string for a missing key; that becomes null below, so callers
        // test for null only.
        String token = json.optString("jwt_token");
        this.jwt = token.isEmpty() ? null : token;
    }
}
