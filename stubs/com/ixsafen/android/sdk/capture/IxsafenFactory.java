// Stand-in for the Ixsafen capture SDK's IxsafenFactory (com.ixsafen.android.sdk.capture): hands out the SDK client.
package com.ixsafen.android.sdk.capture;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Makes the client of the capture SDK for a context. The stand-in has no capture engine or
 * camera screens: its client logs the flow that it was asked to run and opens nothing, so no
 * result comes back.
 */
public final class IxsafenFactory {
    private static final String TAG = "IxsafenFactory";

    private final Ixsafen client;

    private IxsafenFactory(Context context) {
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.client = new Ixsafen() {
            @Override
            public void startActivityForResult(Activity activity, int requestCode, IxsafenConfig config) {
                Log.i(TAG, "capture flow requested from " + activity.getClass().getSimpleName()
                        + " in " + appContext.getPackageName()
                        + " (request " + requestCode + ", steps " + config.getFlowSteps()
                        + ", token " + (config.getSdkToken() != null) + "): no capture engine here");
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
