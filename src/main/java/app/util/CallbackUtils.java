/*
 * Passes results to a callback and does nothing when the callback is missing. notifyResult also
 * skips a null response and always reports through onError.
 */
package app.util;

import android.os.Bundle;

import core.ResultCallback;

import responses.Response2;

public class CallbackUtils {

    public static <R> void notifyResult(Response2 resp, ResultCallback<R> callback) {
        if (callback == null || resp == null) return;
        callback.onError(resp);
    }

    public static <R> void notifyBundle(R data, Bundle bundle, ResultCallback<R> callback) {
        if (callback == null) return;
        callback.onSuccess(data, bundle);
    }

}
