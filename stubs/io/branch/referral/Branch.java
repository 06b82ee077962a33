// Stand-in for Branch's deep-link SDK (io.branch.referral.Branch), which no registry here serves; no link service answers here.
package io.branch.referral;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Opens a deep-link session: {@code Branch.sessionBuilder(activity).withCallback(listener).init()}.
 * No link service answers here, so every session opens without a referring link.
 */
public final class Branch {
    private Branch() {
    }

    /** Begins a session for the given activity (null for the current one). */
    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder();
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
        private BranchReferralInitListener callback;

        InitSessionBuilder() {
        }

        /** Sets the listener told when the session is open. */
        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Opens the session. Without a link service the app was not opened by a link, so the
         * listener gets empty referring parameters and no error.
         */
        public void init() {
            if (callback != null) {
                callback.onInitFinished(new JSONObject(), null);
            }
        }
    }
}
