// Stand-in for the OpenTok Android SDK's Subscriber (com.opentok.android): a subscriber built with a builder; no video engine.
package com.opentok.android;

import android.content.Context;

/**
 * A subscriber with the default renderer.
 */
public class Subscriber extends SubscriberKit {

    private Subscriber(Context context, Stream stream) {
        super(context, stream);
    }

    /** Builds a subscriber to one stream. */
    public static class Builder {
        private final Context context;
        private final Stream stream;

        public Builder(Context context, Stream stream) {
            this.context = context;
            this.stream = stream;
        }

        public Subscriber build() {
            return new Subscriber(context, stream);
        }
    }
}
