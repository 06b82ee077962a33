package instrumentation;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one place where the SDK's HTTP requests and calls are made.
 */
public final class HttpInstrumentation {
    private HttpInstrumentation() {
    }

    /**
     * Builds the request of a finished builder.
     */
    public static Request build(Request.Builder builder) {
        // build() throws IllegalStateException when the builder has no URL.
        return builder.build();
    }

    /**
     * Gives the client's call for the request; the call is not run yet.
     */
    public static Call newCall(OkHttpClient client, Request request) {
        // The call runs only once execute or enqueue is called on it.
        return client.newCall(request);
    }
}
