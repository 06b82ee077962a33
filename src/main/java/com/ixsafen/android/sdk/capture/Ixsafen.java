package com.ixsafen.android.sdk.capture;

import android.app.Activity;
import android.content.Intent;

import com.ixsafen.android.sdk.capture.errors.IxsafenException;
import com.ixsafen.android.sdk.capture.upload.Captures;

/**
 * The SDK's client: starts the capture flow that a config describes, as an activity whose result
 * comes back to the caller under its request code.
 */
public interface Ixsafen {

    /**
     * Starts the flow of the config from the activity; the result comes back to that activity
     * under requestCode.
     */
    void startActivityForResult(Activity activity, int requestCode, IxsafenConfig config);

    /**
     * Reads the result of the flow's activity (its result code and intent) and tells the listener
     * how the flow ended.
     */
    void handleActivityResult(int resultCode, Intent intent, IxsafenResultListener listener);

    /**
     * Told how the flow ended: completed with its captures, failed, or left by the member.
     */
    interface IxsafenResultListener {
        /**
         * The factory's client calls exactly one of these three for each handled result.
         */
        void userCompleted(Captures captures);

        /**
         * Never null: a result without an exception in its intent still gets a generic
         * IxsafenException.
         */
        void onError(IxsafenException exception);

        /**
         * Any result code other than OK and the error code counts as leaving, cancel included.
         */
        void userExited(ExitCode exitCode);
    }
}
