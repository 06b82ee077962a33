package http;

import okhttp3.CacheControl;

/**
 * The cache rules that requests carry.
 */
public final class CachePolicy {
    /**
     * API answers change with every call and hold member data: they are always fetched from the
     * server and never kept in a cache.
     */
    public static final CacheControl API_REQUESTS = new CacheControl.Builder().noCache().noStore().build();

    /**
     * Holds only constants; the private constructor keeps it from being instantiated.
     */
    private CachePolicy() {
    }
}
