// Stand-in for Branch's deep-link SDK (io.branch.referral.Branch), which no registry here serves; no link service answers here.
package io.branch.referral;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a deep-link session: {@code Branch.sessionBuilder(activity).withCallback(listener).init()}.
 * No link service answers here: the link is the one that opened the activity, and its query
 * parameters are the referring parameters, handed on once. {@link #getAutoInstance} follows the
 * app's activities, so that a session of the current activity (null) finds it.
 */
public final class Branch {

    /** Marks an intent whose link was handed on already. */
    private static final String USED = "branch_used";

    private static Branch instance;
    private final Application application;
    private Activity current;

    private Branch(Application application) {
        this.application = application;
    }

    /** The SDK for the app: from now on it knows the activity in front. */
    public static synchronized Branch getAutoInstance(Context context) {
        Application application = (Application) context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new Branch(application);
            application.registerActivityLifecycleCallbacks(new Tracker());
        }
        return instance;
    }

    /** Begins a session for the given activity (null for the current one). */
    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder(activity != null ? activity : instance == null ? null : instance.current);
    }

    /**
     * Told once the session is open, with the referring link's parameters or an error.
     */
    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    /**
     * Collects the session's options before it opens.
     */
    public static final class InitSessionBuilder {
        private final Activity activity;
        private BranchReferralInitListener callback;

        InitSessionBuilder(Activity activity) {
            this.activity = activity;
        }

        /** Sets the listener told when the session is open. */
        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Opens the session: the listener gets the parameters of the link that opened the
         * activity, or empty ones when no new link did, and no error.
         */
        public void init() {
            // Parameters come from the link's query alone and the error is always null; real
            // Branch asks its server and adds keys of its own.
            JSONObject params = new JSONObject();
            Intent intent = activity == null ? null : activity.getIntent();
            Uri link = intent == null ? null : intent.getData();
            if (link != null && link.isHierarchical() && !intent.getBooleanExtra(USED, false)) {
                intent.putExtra(USED, true);
                try {
                    for (String name : link.getQueryParameterNames()) {
                        params.put(name, link.getQueryParameter(name));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (callback != null) {
                callback.onInitFinished(params, null);
            }
        }
    }

    /** Keeps the activity in front. */
    private static final class Tracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            instance.current = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            instance.current = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            instance.current = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (instance.current == activity) {
                instance.current = null;
            }
        }
    }
}
