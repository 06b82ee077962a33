package util;

import java.net.URI;

/**
 * Reads parts of URLs.
 */
public final class UrlUtil {
    private UrlUtil() {
    }

    /**
     * The host of the URL ("api.example.org" for "https://api.example.org/v1/x"), or null when the
     * URL is null, malformed or has no host.
     */
    public static String getDomain(String url) {
        if (url == null) {
            return null;
        }
        try {
            // The URL is trimmed first because URI rejects surrounding spaces; any parse exception
            // gives null.
            return new URI(url.trim()).getHost();
        } catch (Exception e) {
            return null;
        }
    }
}
