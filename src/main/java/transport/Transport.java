package transport;

/**
 * The kind of network an HTTP exchange went over.
 */
public enum Transport {
    WIFI,
    CELLULAR,
    ETHERNET,
    /**
     * Covers an exchange whose network is none of the other three.
     */
    UNKNOWN
}
