package com.ixsafen.android.sdk.capture;

import android.content.Context;

import com.ixsafen.android.sdk.capture.ui.options.FlowStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The SDK token that authorizes a flow and the steps it shows, in order.
 */
public final class IxsafenConfig {
    private final String sdkToken;
    private final List<FlowStep> flowSteps;

    private IxsafenConfig(String sdkToken, List<FlowStep> flowSteps) {
        this.sdkToken = sdkToken;
        // Copied, then wrapped, so a later withCustomFlow on the same builder doesn't reach a
        // built config, and callers can't change its steps.
        this.flowSteps = Collections.unmodifiableList(new ArrayList<>(flowSteps));
    }

    /**
     * A builder for a config of the context.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public String getSdkToken() {
        return sdkToken;
    }

    /**
     * The steps of the flow, in the order given to withCustomFlow.
     */
    public List<FlowStep> getFlowSteps() {
        return flowSteps;
    }

    /**
     * Collects the token and the steps; build() makes the config.
     */
    public static final class Builder {
        private String sdkToken;
        private final List<FlowStep> flowSteps = new ArrayList<>();

        private Builder() {
        }

        public Builder withSDKToken(String sdkToken) {
            this.sdkToken = sdkToken;
            return this;
        }

        /**
         * Replaces the steps of the flow with the given ones, in order.
         */
        public Builder withCustomFlow(FlowStep... steps) {
            // Cleared first, so a second call replaces the steps rather than adding to them; no
            // arguments gives an empty flow.
            flowSteps.clear();
            flowSteps.addAll(Arrays.asList(steps));
            return this;
        }

        public IxsafenConfig build() {
            // The token isn't checked here; it is null if withSDKToken was never called.
            return new IxsafenConfig(sdkToken, flowSteps);
        }
    }
}
