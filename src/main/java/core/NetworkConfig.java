/*
 * Static network settings: no proxy (null), and connect and read timeouts of 30000, returned by
 * the getters. Nothing in this class changes them.
 */
package core;

import java.net.Proxy;

public final class NetworkConfig {

    private static Proxy proxy = null;
    private static int connectTimeout = 30000;
    private static int readTimeout = 30000;

    public static Proxy getProxy() {
        return proxy;
    }

    public static int getConnectTimeout() {
        return connectTimeout;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }
}
