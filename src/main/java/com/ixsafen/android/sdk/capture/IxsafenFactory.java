package com.ixsafen.android.sdk.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixsafen.android.sdk.capture.errors.IxsafenException;
import com.ixsafen.android.sdk.capture.ui.IxsafenActivity;
import com.ixsafen.android.sdk.capture.upload.Captures;

/**
 * Makes the client of the capture SDK for a context. Its client opens IxsafenActivity with the
 * config, and reads that activity's result: OK is a completed flow, cancelled a member who left,
 * and IxsafenActivity.RESULT_EXCEPTION an error carried in the intent.
 */
public final class IxsafenFactory {

    /**
     * One client per factory; each create call makes a new factory and so a new client.
     */
    private final Ixsafen client;

    private IxsafenFactory(Context context) {
        this.client = new Ixsafen() {
            @Override
            public void startActivityForResult(Activity activity, int requestCode, IxsafenConfig config) {
                // The intent carries the config; the result comes back to the activity's
                // onActivityResult under requestCode.
                activity.startActivityForResult(IxsafenActivity.createIntent(activity, config), requestCode);
            }

            @Override
            public void handleActivityResult(int resultCode, Intent intent, IxsafenResultListener listener) {
                if (resultCode == Activity.RESULT_OK) {
                    listener.userCompleted(new Captures());
                } else if (resultCode == IxsafenActivity.RESULT_EXCEPTION) {
                    // A null intent or a missing extra still reports an error, never a member who
                    // left.
                    Object error = intent == null ? null
                            : intent.getSerializableExtra(IxsafenActivity.EXTRA_EXCEPTION);
                    // An extra of another type is wrapped by its toString; with no extra, a fixed
                    // message is used.
                    listener.onError(error instanceof IxsafenException ? (IxsafenException) error
                            : new IxsafenException(error == null ? "Capture failed" : error.toString()));
                } else {
                    // Every other code, RESULT_CANCELED included, is taken as the member leaving.
                    listener.userExited(ExitCode.USER_LEFT_ACTIVITY);
                }
            }
        };
    }

    /**
     * A factory for the context.
     */
    public static IxsafenFactory create(Context context) {
        return new IxsafenFactory(context);
    }

    /**
     * The SDK client.
     */
    public Ixsafen getClient() {
        return client;
    }
}
