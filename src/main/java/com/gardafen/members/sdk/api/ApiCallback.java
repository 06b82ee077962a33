package com.gardafen.members.sdk.api;

/**
 * A failed API call: the HTTP status code (or 4000 for an "errors" entry of a 200 body, 500 for a
 * call that failed on this side) and the message to show.
 */
public final class ApiCallback {
    /**
     * Only this value tells a server status apart from 4000 (an error in a 200 body) or 500 (a
     * failure on this side).
     */
    public final int code;
    public final String message;

    public ApiCallback(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ApiCallback{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
